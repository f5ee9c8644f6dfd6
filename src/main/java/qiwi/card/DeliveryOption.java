/*
 * Pairs a fixed city id and name with a delivery period that callers may change.
 */
package qiwi.card;

public final class DeliveryOption {
  public final int cityId;
  public final String cityName;
  /**
   * Left null by the constructor until assigned.
   */
  public String deliveryPeriod;

  public DeliveryOption(int cityId, String cityName) {
    this.cityName = cityName;
    this.cityId = cityId;
  }
}
