package app.tariff;

public interface Fee {

	/**
	 * Get percentage rate of this fee.
	 */
	public double getPercent();

	/**
	 * Get the specified amount with this fee added.
	 */
	public Money apply(Money amount);

	/**
	 * Get the minimum charge of this fee, or null if none.
	 */
	public Money getMinimum();

	/**
	 * Get the default amount of this fee, or null if none.
	 */
	public Money getDefault();
}
