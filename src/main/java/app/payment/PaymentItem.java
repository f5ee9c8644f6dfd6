/*
 * Holds one payment record (amount, title, type, progress and a provider) and turns it into
 * display labels, icons and account text. The provider is kept both as an object and as an id, so
 * getWallet can look it up again through ProviderRepository when only the id is set. readFrom and
 * writeTo share one binary layout: sequence, amount and title, then either -1 or the provider id,
 * a zero int, a pair count and that many key/value strings, and finally extraData. copy clones the
 * record with a fresh timestamp and writes the saved params back into the copied field list.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import app.tariff.Money;
import javax.microedition.lcdui.Image;

public final class PaymentItem implements Persistable, util.Parsable {
	public String extraData;
	public byte type;
	public int progress;
	/**
	 * Resolved lazily from walletId by getWallet; stays null while no provider matches that id.
	 */
	private Provider wallet;
	public String title;
	public int kind;
	public long timestamp;
	public Money amount;
	public String reference;
	public String operation;
	public String note;
	public byte iconKind;
	public String label;
	public String operator;
	public String account;
	public int subtype;
	public String statusCode;
	public String resultCode;
	public int sequence;
	public boolean archived;
	public boolean cancelable;
	/**
	 * Filled on the first getAccountInfo call from the provider's field list and reused after
	 * that; loadWallet does not clear it.
	 */
	protected AccountList cachedAccount;
	/**
	 * Maps a field's type to its display text; filled by readFrom or built in writeTo, and applied
	 * back onto the fields in copy.
	 */
	public Hashtable params;
	public String txId;
	public String description;
	public Money total;
	private int walletId;
	protected String serviceName;

	/**
	 * Leaves walletId at 0, so a later getWallet looks up id 0 unless loadWallet or readFrom sets
	 * another id first.
	 */
	protected PaymentItem() {
		this.extraData = null;
		this.type = 0;
		this.timestamp = 0L;
		this.sequence = 0;
		this.progress = 0;
		this.total = new Money(0L, 643);
		this.amount = new Money(0L, 643);
		this.resultCode = "0";
		this.statusCode = "0";
		this.description = null;
		this.reference = null;
		this.iconKind = 0;
		this.subtype = 0;
		this.title = "";
		this.cachedAccount = null;
		this.wallet = null;
		this.walletId = 0;
	}

	public PaymentItem(final Provider wallet) {
		this.extraData = null;
		this.type = 0;
		this.timestamp = 0L;
		this.sequence = 0;
		this.progress = 0;
		this.total = new Money(0L, 643);
		this.amount = new Money(0L, 643);
		this.resultCode = "0";
		this.statusCode = "0";
		this.description = null;
		this.reference = null;
		this.iconKind = 0;
		this.subtype = 0;
		this.title = "";
		this.cachedAccount = null;
		this.wallet = null;
		this.walletId = 0;
		this.wallet = wallet;
		if (wallet != null) {
			this.walletId = wallet.providerId;
		}
	}

	/**
	 * Returns null when no provider resolves; otherwise calls copy() on the provider's field list
	 * once and returns that same cached list on every later call.
	 */
	public final AccountList getAccountInfo() {
		if (this.getWallet() == null) {
			return null;
		}
		if (this.cachedAccount == null) {
			final AccountList fieldValues;
			if ((fieldValues = this.getWallet().getFieldList()) != null) {
				this.cachedAccount = fieldValues.copy();
			}
		}
		return this.cachedAccount;
	}

	public final String getDisplayValue() {
		final AccountItem accountTxt = this.getAccountInfo() == null ? null : this.getAccountInfo().findAccount();
		if (accountTxt != null) {
			return accountTxt.displayText;
		}
		return "";
	}

	/**
	 * Exactly 9 gives 0 and is checked before the 0..49 range that would otherwise hold it; 0..49
	 * gives 1, 50..59 gives 2, 60..99 gives 3, and 100 or more gives 4. Negative values fall
	 * through to 1. For example, progress 55 gives 2 and progress 9 gives 0.
	 */
	public final int getProgressBucket() {
		if (this.progress == 9) {
			return 0;
		}
		if (this.progress >= 0 && this.progress < 50) {
			return 1;
		}
		if (this.progress >= 50 && this.progress <= 59) {
			return 2;
		}
		if (this.progress >= 60 && this.progress <= 99) {
			return 3;
		}
		if (this.progress >= 100) {
			return 4;
		}
		return 1;
	}

	/**
	 * Type 2 items choose their label by whether the progress bucket is 3; every other type
	 * chooses by whether the provider has a preset amount.
	 */
	public final String getAmountLabel() {
		switch (this.type) {
			case 2 : {
				if (this.getProgressBucket() == 3) {
					return "Зачислено:";
				}
				return "Сумма:";
			}
			default : {
				if (this.wallet == null || this.wallet.presetAmount == null
						|| this.wallet.presetAmount == null) {
					return "Сумма к зачислению:";
				}
				return "Сумма к списанию:";
			}
		}
	}

	public final Provider getWallet() {
		if (this.wallet != null) {
			return this.wallet;
		}
		final Provider provider;
		// A null lookup result leaves wallet null, so the next call repeats the lookup.
		this.wallet = provider = new ProviderRepository().findProvider(walletId);
		return provider;
	}

	/**
	 * The provider name takes precedence; the account field is used only for type 2 items with no
	 * provider.
	 */
	public final String getAccountNumber() {
		Provider provider;
		if ((provider = this.getWallet()) != null) {
			return provider.name;
		}
		if (this.type == 2) {
			return this.account;
		}
		return "";
	}

	public final String getProviderName() {
		if (this.type == 2) {
			return this.serviceName;
		}
		if (this.getWallet() != null) {
			return this.getWallet().getSelectedOption().getName();
		}
		return "Visa Demo Wallet";
	}

	public final boolean loadWallet(final int selectedWalletId) {
		final Provider provider;
		this.wallet = provider = new ProviderRepository().findProvider(selectedWalletId);
		// The id is kept even when no provider is found, so getWallet retries that same id later.
		this.walletId = selectedWalletId;
		if (provider != null) {
			return true;
		}
		return false;
	}

	public final void touchTimestamp() {
		this.timestamp = System.currentTimeMillis();
		// Math.abs keeps the stored time non-negative.
		if (this.timestamp < 0L) {
			this.timestamp = Math.abs(this.timestamp);
		}
		// Type 3 items also use the timestamp as their txId, as its decimal string.
		if (this.type == 3) {
			this.txId = String.valueOf(this.timestamp);
		}
	}

	public static String generateId() {
		// Phone number followed directly by the current millisecond count.
		return new StringBuffer()
				.append(Account.getInstance().getPhone())
				.append(System.currentTimeMillis()).toString();
	}

	public final Image getIcon() {
		Image icon;
		if (this.iconKind == 0) {
			icon = AuthScreens.logoIcon;
		} else {
			// Bucket 3 shows the green dot, buckets 0 and 2 show the card icon, and bucket 1 falls
			// into default, which shows the red dot for 1, 4 and anything else.
			switch (this.getProgressBucket()) {
				case 3 : {
					icon = AuthScreens.dotGreenImage;
					break;
				}
				case 1 : {
				}
				default : {
					icon = AuthScreens.dotRedImage;
					break;
				}

				case 2 : {
				}
				case 0 : {
					icon = AuthScreens.cardIcon;
					break;
				}
			}
		}
		return icon;
	}

	/**
	 * Reads fields in the order writeTo writes them. If the stored provider id no longer resolves,
	 * it sets the reloaded flag and returns without reading the params or extraData.
	 */
	public final void readFrom(final DataInputStream ds) throws IOException {
		this.sequence = ds.readInt();
		this.amount = new Money(ds);
		this.title = ds.readUTF();
		int wId;
		if ((wId = ds.readInt()) != -1) {
			if (!this.loadWallet(wId)) {
				CardTransferRequest.getInstance().reloaded = true;
				return;
			}
			// Skips the zero int that writeTo writes before the pair count.
			ds.readInt();
			// wId is reused here as the number of key/value pairs.
			wId = ds.readInt();
			this.params = new Hashtable();
			for (int i = 0; i < wId; ++i) {
				this.params.put(ds.readUTF(),
						ds.readUTF());
			}
		} else {
			this.wallet = null;
		}
		this.extraData = ds.readUTF();
	}

	public final void writeTo(final DataOutputStream out) throws IOException {
		// writeUTF needs a non-null string, so a missing title is stored as empty.
		if (this.title == null) {
			this.title = "";
		}
		out.writeInt(this.sequence);
		this.amount.write(out);
		out.writeUTF(this.title);
		if (this.wallet == null) {
			out.writeInt(-1);
		} else {
			out.writeInt(this.wallet.providerId);
			this.getAccountInfo();
			// When no params were loaded, they are built from the current field list, mapping each
			// field's type to its displayText.
			if (this.params == null) {
				this.params = new Hashtable();
				final AccountList fields = this.getAccountInfo();
				for (int i = 0; fields != null && i < fields.size(); ++i) {
					final AccountItem field = (AccountItem) fields.elementAt(i);
					this.params.put(field.type, field.displayText);
				}
			}
			out.writeInt(0);
			out.writeInt(this.params.size());
			final Enumeration keys = this.params.keys();
			while (keys.hasMoreElements()) {
				final java.lang.String key;
				out.writeUTF(key = (String) keys.nextElement());
				out.writeUTF((String) this.params.get(key));
			}
		}
		// A null extraData is written as an empty string, so reading it back gives "" rather than
		// null.
		out.writeUTF(this.extraData != null ? this.extraData : "");
	}

	/**
	 * Shares params, total, amount and the provider object by reference, but gives the copy its
	 * own field list through copy(). statusCode, resultCode, kind, operator and serviceName are
	 * not assigned, so they keep the constructor defaults.
	 */
	public final PaymentItem copy() {
		final PaymentItem item;
		(item = new PaymentItem()).params = this.params;
		item.wallet = this.wallet;
		item.walletId = this.walletId;
		item.timestamp = this.timestamp;
		item.sequence = this.sequence;
		item.progress = this.progress;
		item.subtype = this.subtype;
		item.description = this.description;
		item.total = this.total;
		item.amount = this.amount;
		item.extraData = this.extraData;
		item.archived = this.archived;
		item.cancelable = this.cancelable;
		item.cachedAccount = this.getAccountInfo() != null ? this
				.getAccountInfo().copy() : null;
		item.title = this.title;
		item.reference = this.reference;
		item.operation = this.operation;
		item.note = this.note;
		item.iconKind = this.iconKind;
		item.txId = this.txId;
		item.label = this.label;
		item.account = this.account;
		item.type = this.type;
		// The copy gets a new timestamp, and a new txId when it is type 3.
		item.touchTimestamp();
		final Vector fields = item.getAccountInfo();
		// restore the saved field values into the copied account list
		if (item.params != null && fields != null) {
			String value;
			for (int i = 0; i < fields.size(); ++i) {
				final AccountItem field;
				if ((value = (String) item.params
						.get((field = (AccountItem) fields.elementAt(i)).type)) != null) {
					field.displayText = value;
				}
			}
			// The "account" param, if present, is also passed to setAccountText.
			item.getAccountInfo().setAccountText(
					(String) item.params.get("account"));
		}
		return item;
	}

	/**
	 * Orders items by ascending sequence; equal sequences compare as 0.
	 */
	public final int compareTo(final Object other) {
		final PaymentItem otherItem = (PaymentItem) other;
		if (this.sequence > otherItem.sequence) {
			return 1;
		}
		if (this.sequence < otherItem.sequence) {
			return -1;
		}
		return 0;
	}
}
