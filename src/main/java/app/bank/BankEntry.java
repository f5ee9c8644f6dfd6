/*
 * Describes one bank as a payment provider: it reads the bank's settings from a binary resource,
 * builds a tree of requisite fields from further resource files, and checks the values typed into
 * those fields. The first call to getFieldList runs loadData. loadData calls readData for the
 * provider's own resource, reads each listed field file, sorts the fields and may append a BIK
 * field, and getFieldList then appends two flagged fields. validate depends on the state that
 * readData fills (prefixes, bikList, checkEnabled). Until that state is read, prefixes and bikList
 * are null and the BIN and BIK checks accept every value.
 */
package app.bank;

import app.payment.AccountItem;
import app.payment.AccountList;
import app.payment.PaymentItem;
import app.payment.Provider;
import app.payment.Task;
import util.AppUtils;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A subclass of the Provider class, containing bank-specific
 * data useful in validation and parsing.
 */
public final class BankEntry extends Provider {

    /** Enables the account key check and the BIK check */
    private boolean checkEnabled = true;

    /** Indicates that the provider allows a BIK number to be typed in */
    private boolean anyBank = false;

    /** Allowed card number prefixes (BIN check) */
    private String[] prefixes = null;

    /** BIK codes that belong to this bank */
    private String[] bikList = null;

    /** Names of the resource files containing fields from which we should build a profile */
    private String[] bankFiles;

    /** Days until a payment is credited (0: at once) */
    public int creditDays;

    /**
     * Set to true only after every field file has been read; a failed file makes loadData return
     * early and leaves it false.
     */
    private boolean loaded = false;
    /**
     * Filled by readData from the provider resource.
     */
    public int dailyLimit;

    public BankEntry() {
        super();
        // 929 is the providerId of the group provider that BankLoader creates and registers, so
        // each bank is placed under that group.
        parentId = 929;
    }

    public final AccountList getFieldList() {
        // fieldList is null only before loadData first runs, because loadData assigns a new list
        // before reading the field files, so the two synthetic fields below are added once.
        if (fieldList == null) {
            try {
                loadData();

                // A root-level field (parentId 0), flagged so that isFieldValid accepts it; its
                // fieldId comes from hashCode rather than from resource data.
                BankField paytypeField = new BankField();
                paytypeField.flagged = true;
                paytypeField.type = "pay_type";
                paytypeField.kind = 0;
                paytypeField.fieldId = paytypeField.hashCode();
                paytypeField.parentId = 0;
                paytypeField.owner = (BankFieldList) fieldList;
                fieldList.addElement(paytypeField);

                BankField pfpField = new BankField();
                pfpField.flagged = true;
                pfpField.type = "pfp";
                pfpField.kind = 0;
                pfpField.fieldId = pfpField.hashCode();
                pfpField.parentId = 0;
                pfpField.owner = (BankFieldList) fieldList;
                fieldList.addElement(pfpField);
            } catch (Exception e) {
                // Any failure, including one inside loadData, is swallowed and marks the provider
                // as not loaded.
                loaded = false;
            }
        }

        // Returns the list the superclass holds in fieldList, which may be only partly filled if
        // loading stopped early.
        return super.getFieldList();
    }

    public static Task refreshOptions() {
        // Returns a new task; nothing is loaded until the caller executes it.
        return new BankLoader();
    }

    public final boolean isFieldValid(final BankField field) {
        // A field passes if it is flagged, or if it is the BIK field (status 2) and the bank has
        // exactly one BIK, which loadData has already filled in.
        boolean match = field.flagged;

        if (!match) {
            match = field.status == 2 && bikList != null && bikList.length == 1;
        }

        return match;
    }

    /**
     * If this provider performs local data validation, use this method.
     */
    public final boolean validate(final PaymentItem payment, final BankField field, final String value, final StringBuffer message) {
        // Account fields are checked according to the type of their parent choice: a card gets the
        // BIN and check-digit tests, and a bank account gets a key-digit test against the BIK in
        // the mfo item, which is skipped when there is no mfo item or checks are disabled.
        if (field.isAccount()) {

            final AccountItem mfo = payment.getAccountInfo().findByType("mfo");
            final String account_type = field.getParent().type;

            if ("1".equals(account_type)) {//карта
                if (!checkBin(value, message)) {//проверка на БИН
                    return false;
                }

                if (!checkByKey(value, message)) {//проверка на ключевание
                    return false;
                }
            } else if ("2".equals(account_type) && checkEnabled && mfo != null) {//счет
                if (!isAccountByMfo(mfo.displayText, value, message)) {//проверка на ключевание
                    return false;
                }
            }
        }

        // The BIK field itself (status 2) must hold one of this bank's BIKs unless checks are
        // disabled; every field that gets this far then goes through the prefix check.
        if (field.status == 2 && checkEnabled && !checkBik(value, message)) {
            return false;
        }

        return checkPrefix(field, value, message);
    }

    private boolean checkBin(final String cardNumber, StringBuffer errorText) {
        // The first six characters are taken as the BIN, so the card number needs at least six. A
        // null or empty prefix list accepts any card; otherwise the BIN must start with one of the
        // prefixes, so prefix "12" accepts BIN "123456".
        final String bin = cardNumber.substring(0, 6);
        final String[] prefixes = this.prefixes;

        boolean matched = prefixes == null || prefixes.length <= 0;

        if (!matched) {
          for (int i = 0; i < prefixes.length; i++) {
              if (bin.startsWith(prefixes[i])) {
                  matched = true;
                  break;
              }
          }

          if (!matched) {
              errorText.append("Ошибка в номере карты (не пройдена проверка на БИН)");
          }
        }
        return matched;
    }

    /**
     * Luhn check: counting from the right, every second digit is doubled, the digits of all
     * products are summed, and the total must be a multiple of ten. For "18", the 1 is doubled to
     * 2 and 2 + 8 = 10, so the number passes. A non-digit character makes parseInt throw.
     */
    private static boolean checkByKey(final String cardNumber, StringBuffer errorText) {
        boolean flag = true;
        StringBuffer products = new StringBuffer(cardNumber.length());
        for(int i=0; i<cardNumber.length(); i++){
            int index = i;
            int result;
            // (length - index) is even for the second, fourth and later alternate digits from the
            // right, whatever the total length.
            if ((cardNumber.length() - index) % 2 == 0){
                result = Integer.parseInt(cardNumber.substring(index, index+1)) * 2;
            }else{
                result = Integer.parseInt(cardNumber.substring(index, index+1)) * 1;
            }
            products.append(new Integer(result).toString());
        }
        int sumAll = 0;
        // Summing the characters of the joined products adds both digits of a doubled value of 10
        // or more; for example, a doubled 7 gives "14" and contributes 1 + 4.
        String digits = products.toString();
        for(int i=0; i<digits.length(); i++){
            int idx = i;
            String s = digits.substring(idx, idx+1);
            sumAll += Integer.parseInt(s);
        }
        int residue = sumAll % 10;
        if (residue != 0){
            errorText.append("Ошибка в номере карты (не пройдена проверка на ключевание)");
            flag = false;
        }
        return flag;
    }

    private static boolean isAccountByMfo(final String mfo, final String account, StringBuffer errorText) {
        // The weights 7, 1, 3 repeat over the last three BIK digits and then over the twenty
        // account digits, leaving out the key at index 8. The last digit of the sum is multiplied
        // by three, taken mod 10, and must equal the key: a sum of 137 gives 7 * 3 = 21, so the
        // key must be 1. The BIK needs 9 characters and the account 20, all digits, or substring
        // or parseInt throws.
        final int key = Integer.parseInt(account.substring(8, 9));
        final int sum = (
              7*Integer.parseInt(mfo.substring(6,7))
            + 1*Integer.parseInt(mfo.substring(7,8))
            + 3*Integer.parseInt(mfo.substring(8,9))
            + 7*Integer.parseInt(account.substring(0,1))
            + 1*Integer.parseInt(account.substring(1,2))
            + 3*Integer.parseInt(account.substring(2,3))
            + 7*Integer.parseInt(account.substring(3,4))
            + 1*Integer.parseInt(account.substring(4,5))
            + 3*Integer.parseInt(account.substring(5,6))
            + 7*Integer.parseInt(account.substring(6,7))
            + 1*Integer.parseInt(account.substring(7,8))
            // account №9 - key check
            + 7*Integer.parseInt(account.substring(9,10))
            + 1*Integer.parseInt(account.substring(10,11))
            + 3*Integer.parseInt(account.substring(11,12))
            + 7*Integer.parseInt(account.substring(12,13))
            + 1*Integer.parseInt(account.substring(13,14))
            + 3*Integer.parseInt(account.substring(14,15))
            + 7*Integer.parseInt(account.substring(15,16))
            + 1*Integer.parseInt(account.substring(16,17))
            + 3*Integer.parseInt(account.substring(17,18))
            + 7*Integer.parseInt(account.substring(18,19))
            + 1*Integer.parseInt(account.substring(19,20)));
        final boolean result = ((sum % 10) * 3 %  10) == key;
        if (!result) {
            errorText.append("Ошибка в номере счета (не пройдена проверка на ключевание)");
        }
        return result;
    }

    private static boolean checkPrefix(final BankField field, final String value, StringBuffer errorText) {
      // Uses the field's own allowedPrefixes from BankField.readFrom. Only value fields (kind 0)
      // read them, so other fields, and the synthetic ones, have null and pass.
      final String[] prefixes = field.allowedPrefixes;
      boolean matched = prefixes == null || prefixes.length <= 0;

      if (!matched) {
            for (int i = 0; i < prefixes.length; i++) {
                if (value.startsWith(prefixes[i])) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                errorText.append("Некорректное значение реквизита");
            }
      }

      return matched;
    }

    private boolean checkBik(final String bik, StringBuffer errorText) {
        final String[] bikList = this.bikList;
        // Strings are compared exactly, so a typed BIK must keep its leading zero as the readData
        // entries do; the empty list used for anyBank lets every value pass.
        boolean matched = bikList == null || bikList.length <= 0;

        if (!matched) {
            for (int i = 0; i < bikList.length; i++) {
                if (bikList[i].equals(bik)) {
                    matched = true;
                    break;
                }
            }

            if (!matched) {
                errorText.append("Данный БИК не принадлежит банку");
            }
        }

        return matched;
    }

    /**
     * Helper to load account list and process bank resource files
     */
    public final void loadData() {
        // Later calls return at once; a new list is built only while loading has not yet
        // completed.
        if (loaded) {
            return;
        }

        DataInputStream in = null;
        InputStream providerStream = null;

        try {
            // The settings resource is named after providerId; read errors are ignored, which
            // leaves the defaults in place and bankFiles unset.
            providerStream = this.getClass().getResourceAsStream("/banks/" + providerId);
            in = new DataInputStream(providerStream);
            readData(in);
        } catch (Exception e) {
        } finally {
            AppUtils.close(providerStream);
        }

        // A fresh list replaces any earlier one, so fields from a failed earlier attempt are not
        // kept.
        fieldList = new BankFieldList();
        fieldList.iterateAll();

        final String[] names = bankFiles;
        final int len = names.length;

        for (int i = 0; i < len; i++) {
            final String name = names[i];
            InputStream inputStream = null;

            try {
                inputStream = this.getClass().getResourceAsStream("/banks/" + name);
                in = new DataInputStream(inputStream);
                // Each field file begins with a field count, followed by that many BankField
                // records in readFrom format.
                final int fieldCount = in.readInt();

                for (int j = 0; j < fieldCount; j++) {
                    final BankField field = new BankField();
                    field.readFrom(in);
                    fieldList.addElement(field);
                }
            } catch (Exception e) {
                // A failed file ends the whole load: fields already added stay, sorting and the
                // BIK field are skipped, and loaded stays false.
                return;
            } finally {
                AppUtils.close(inputStream);
            }
        }

        // BankField.compareTo returns -1 when this field's status is higher than the other's, so
        // the order depends on status alone.
        AppUtils.sort(fieldList);

        // A BIK field is added when any BIK may be typed or the bank has at least one. It is
        // appended after sorting, and its status 2 is how validate and isFieldValid recognise it.
        if (anyBank || (bikList != null && bikList.length != 0)) {
            final BankField mfoField = new BankField();
            mfoField.type = "mfo";
            mfoField.pattern = "\\d{9}";
            mfoField.label = "БИК банка";
            mfoField.maxLength = 9;
            mfoField.status = 2;
            mfoField.fieldId = mfoField.hashCode();
            mfoField.parentId = 0;
            mfoField.kind = 0;
            mfoField.owner = (BankFieldList) fieldList;

            // With a single BIK the value is prefilled, and isFieldValid then accepts the field
            // without a check.
            if (bikList.length == 1) {
                mfoField.displayText = bikList[0];
            }

            fieldList.addElement(mfoField);
        }

        loaded = true;
    }

    /**
     * Helper to process provider data file
     *
     * @param dis  data input stream
     * @throws IOException  is thrown in the case of a read failure
     */
    private void readData(final DataInputStream dis) throws IOException {
        // The provider resource is read in this fixed order: exchange rate as raw double bits,
        // minimum payment, daily limit, commission rate, credit days, check flag, a flag that is
        // read and discarded, BIK count and list, prefix count and list, and finally the field
        // file names.
        final double exchangeRate = Double.longBitsToDouble(dis.readLong());
        final long minimumPayment = dis.readLong();
        this.dailyLimit = dis.readInt();
        final long commissionRate = dis.readLong();
        this.creditDays = dis.readInt();
        this.setCurrencyValues(643, exchangeRate, minimumPayment, commissionRate);
        checkEnabled = dis.readBoolean();
        dis.readBoolean();
        int bikCount = dis.readInt();

        // A count of -1 means any BIK may be typed: anyBank is set and the list is left empty,
        // which also makes checkBik accept everything.
        if (bikCount == -1) {
            bikCount = 0;
            anyBank = true;
        }

        bikList = new String[bikCount];

        for (int i = 0; i < bikCount; i++) {
            // BIKs are stored as ints, which have no leading zero; prepending "0" turns 12345678
            // into "012345678", nine digits as the mfo pattern requires.
            bikList[i] = "0" + dis.readInt();
        }

        final int prefixCount = dis.readInt();

        prefixes = new String[prefixCount];

        for (int i = 0; i < prefixCount; i++) {
            // Card prefixes are also stored as ints but are converted without any padding.
            prefixes[i] = "" + dis.readInt();
        }

        final int fileNameCount = dis.readInt();

        bankFiles = new String[fileNameCount];

        for (int i = 0; i < fileNameCount; i++) {
            bankFiles[i] = dis.readUTF();
        }
    }
}
