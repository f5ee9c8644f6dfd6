/*
 * Holds the single signed-in user: phone, password, OAuth access token, balances, and the fixed
 * country and currency tables. It also builds and parses the XML bodies for several server
 * commands. Each public request method sets requestType and the fields it needs, then starts an
 * ApiRequest with this object. appendParameters and parseResponse then branch on that same
 * requestType and read those fields as the last request method left them. The access token can be
 * kept AES-encrypted under passwordKey and is read back through getToken, while readFrom and
 * writeTo persist the state through RecordStoreManager in one fixed field order.
 */
package app.payment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.CBCBlockCipher;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithIV;
import org.bouncycastle.util.Arrays;

import app.tariff.Money;
import util.AppUtils;
import org.bouncycastle.util.encoders.Base64;
import util.XmlReader;

public final class Account implements Task, XmlCommand, Persistable, Node
{

    public final boolean isSmsPending()
    {
        if(state == 2)
            return true;
        return false;
    }

    public final boolean isPasswordRequired()
    {
        if(state == 1)
            return true;
        return false;
    }

    /**
     * Returns true for state 3. Otherwise it looks for the first ProviderRegistry entry whose id
     * equals the state and returns true only if that entry's parent id is 900; with no matching
     * entry the result is false.
     */
    public final boolean isStateFinal()
    {
        Range range;
        if(state == 3)
            return true;
        for(int i = 0; i < app.payment.ProviderRegistry.getInstance().size(); i++)
        {
            range = (Range)app.payment.ProviderRegistry.getInstance().elementAt(i);
            if(range.getId() != state)
                continue;
            if(((Range)ProviderRegistry.getInstance().elementAt(i)).getParentId() == 900 || state == 3)
                return true;
            return false;
        }

        return false;
    }

    public final int getState()
    {
        return state;
    }

    /**
     * The token sits in accessToken in plain form only so that encryptToken, which reads that
     * field, can encrypt it under the current passwordKey; a null or empty token ends up as an
     * empty string.
     */
    public final void setAccessToken(String token)
    {
        accessToken = token;
        accessToken = encryptToken(passwordKey);
    }

    public final boolean isTokenEncrypted()
    {
        return accessToken.startsWith("encrypted");
    }

    /**
     * Re-encrypts the stored token under a new key. getToken must run before passwordKey is
     * replaced, because it decrypts with the old key. If the old key does not open the token,
     * getToken yields an empty string and the token stays empty. A token that was never encrypted
     * comes back unchanged from getToken and so becomes encrypted here.
     */
    public final void setPasswordKey(String newKey)
    {
        accessToken = getToken();
        accessToken = encryptToken(newKey);
        passwordKey = newKey;
    }

    /**
     * Adopts key as passwordKey only when it decrypts the token to a non-empty string.
     * decryptToken returns an empty string for a wrong key or a failed check, which makes the
     * result false. A token without the prefix is returned as-is, so any key passes then.
     */
    public final boolean verifyPasswordKey(String key)
    {
        String token;
        if((token = decryptToken(key)) != null && !"".equals(token))
            passwordKey = key;
        if(!"".equals(token))
            return true;
        return false;
    }

    public final String getToken()
    {
        return decryptToken(passwordKey);
    }

    // Produces "encrypted" + encoded AES-CBC(token + hash(token)) keyed with hash(key)
    private String encryptToken(String key)
    {
        // An empty token stays empty instead of being encrypted, so decryptToken later returns it
        // unchanged because it lacks the prefix.
        if(accessToken == null || "".equals(accessToken))
            return "";
        try
        {
            byte keyBytes[] = key.getBytes(AppUtils.getEncoding());
            byte token[] = accessToken.getBytes(AppUtils.getEncoding());
            byte tokenCheck[] = AppUtils.hash(token);
            // The plaintext is the token bytes followed by their hash. decryptToken strips the
            // last 16 bytes and compares them with a fresh hash to detect a wrong key.
            byte data[] = new byte[token.length + tokenCheck.length];
            System.arraycopy(token, 0, data, 0, token.length);
            System.arraycopy(tokenCheck, 0, data, token.length, tokenCheck.length);
            // The AES key is the hash of the key string, so the key string's own length does not
            // matter; the hash output length decides the AES key size.
            byte keyCheck[] = AppUtils.hash(keyBytes);
            byte k[] = keyCheck;
            KeyParameter params = new KeyParameter(k);
            // PaddedBufferedBlockCipher without an explicit padding uses PKCS7, so the ciphertext
            // is always a whole number of 16-byte blocks.
            PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
            byte iv[] = {
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                0, 0, 0, 0, 0, 0
            };
            ParametersWithIV ivParams = new ParametersWithIV(params, iv);
            cipher.init(true, ivParams);
            byte buf[] = new byte[cipher.getOutputSize(data.length)];
            int outputLen = cipher.processBytes(data, 0, data.length, buf, 0);
            // doFinal writes the last padded block and returns its length, and the sum is the real
            // ciphertext length, which can be less than getOutputSize. Example: a token encoding
            // to 20 bytes gives 36 bytes of data, padded to 48 bytes of ciphertext.
            byte encrypted[] = new byte[outputLen + cipher.doFinal(buf, outputLen)];
            System.arraycopy(buf, 0, encrypted, 0, encrypted.length);
            // The 9-character prefix marks the value for isTokenEncrypted and decryptToken; the
            // 48-byte example becomes 64 Base64 characters, 73 characters in all.
            return (new StringBuffer()).append("encrypted").append(new String(Base64.encode(encrypted))).toString();
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        return "";
    }

    // Reverses encryptToken; the trailing 16 bytes must match the hash of the decrypted token
    private String decryptToken(String key)
    {
        String result;
        int outputLen;
        result = "";
        try
        {
            result = accessToken;
            // Values without the prefix are treated as plain tokens and returned unchanged; a null
            // accessToken throws here and ends in the catch, giving an empty string.
            if(result.startsWith("encrypted"))
            {
                System.out.println("Token is encrypted - decrypting");
                byte keyBytes[] = AppUtils.hash(key.getBytes(AppUtils.getEncoding()));
                // substring(9) drops the 9-character prefix before Base64 decoding.
                byte encrypted[] = Base64.decode(result.substring(9));
                KeyParameter params = new KeyParameter(keyBytes);
                PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new CBCBlockCipher(new AESEngine()));
                byte iv[] = {
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 
                    0, 0, 0, 0, 0, 0
                };
                ParametersWithIV ivParams = new ParametersWithIV(params, iv);
                cipher.init(false, ivParams);
                byte buf[] = new byte[cipher.getOutputSize(encrypted.length)];
                outputLen = cipher.processBytes(encrypted, 0, encrypted.length, buf, 0);
                // The decrypted length minus 16 is the token length. A bad padding throws in
                // doFinal, and output shorter than 16 bytes gives a negative array size; both end
                // in the catch with an empty result.
                byte data[] = new byte[(outputLen + cipher.doFinal(buf, outputLen)) - 16];
                byte checksum[] = new byte[16];
                System.arraycopy(buf, 0, data, 0, data.length);
                System.arraycopy(buf, data.length, checksum, 0, checksum.length);
                // A matching hash shows the key was right; a mismatch gives an empty string, which
                // verifyPasswordKey reads as failure.
                if(Arrays.areEqual(AppUtils.hash(data), checksum))
                {
                    System.out.println("Token is encrypted - decryption success");
                    result = new String(data);
                } else
                {
                    System.out.println("Token is encrypted - decryption failure");
                    result = "";
                }
            } else
            {
                System.out.println("Token is not encrypted - decrypting");
            }
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
            System.out.println("Token encryption - failure");
            result = "";
        }
        return result;
    }

    /**
     * Creates the instance on first use and only then attaches its RecordStoreManager, because the
     * manager is given the finished instance; the constructor leaves store null.
     */
    public static Account getInstance()
    {
        if(instance == null)
        {
            instance = new Account();
            instance.store = new RecordStoreManager(instance);
        }
        return instance;
    }

    public final void setPassword(String s)
    {
        password = s;
    }

    /**
     * login("") also empties the phone, sets state to -2 and starts a lookup before the
     * credentials and token are cleared.
     */
    public final void clearSession()
    {
        login("");
        password = null;
        passwordKey = "";
        accessToken = "";
    }

    public final void clearPassword()
    {
        password = null;
    }

    public final String getPassword()
    {
        return password;
    }

    /**
     * Builds the country list, which matchCountries scans in this order, and the currency table
     * used by getCurrencyName and getCurrencyNumber.
     */
    private Account()
    {
        new Hashtable();
        store = null;
        invalidateAllTokens = false;
        countryList = new Vector();
        countryList.addElement(new Country("RU", "7"));
        countryList.addElement(new Country("GE", "9955"));
        countryList.addElement(new Country("PA", "507"));
        countryList.addElement(new Country("GB", "44"));
        countryList.addElement(new Country("TJ", "992"));
        countryList.addElement(new Country("LT", "370"));
        countryList.addElement(new Country("IL", "972"));
        countryList.addElement(new Country("KG", "996"));
        countryList.addElement(new Country("UA", "380"));
        countryList.addElement(new Country("VN", "84"));
        countryList.addElement(new Country("TR", "90"));
        countryList.addElement(new Country("AZ", "994"));
        countryList.addElement(new Country("AM", "374"));
        countryList.addElement(new Country("LV", "371"));
        countryList.addElement(new Country("IN", "91"));
        countryList.addElement(new Country("TH", "66"));
        countryList.addElement(new Country("MD", "373"));
        countryList.addElement(new Country("US", "1"));
        countryList.addElement(new Country("JP", "81"));
        countryList.addElement(new Country("UZ", "998"));
        countryList.addElement(new Country("KZ", "77"));
        currencyList = new Vector();
        currencyList.addElement(new Currency("RUB", 643));
        currencyList.addElement(new Currency("KZT", 398));
        currencyList.addElement(new Currency("USD", 840));
        currencyList.addElement(new Currency("UAH", 980));
        currencyList.addElement(new Currency("EUR", 978));
        currencyList.addElement(new Currency("BYR", 974));
        currencyList.addElement(new Currency("TJS", 972));
        // Seeds one zero balance in currency 643 (RUB in the table above), so buildBalanceText has
        // a line before the first ping.
        balances.addElement(new Money(0L, 643));
    }

    /**
     * Stores the phone, marks state -2 while the lookup runs, and starts a PhoneLookup for the
     * number; LoginCompletion is given both this account and the lookup.
     */
    public final void login(String s)
    {
        phone = s;
        state = -2;
        PhoneLookup lookup;
        (lookup = new PhoneLookup(null)).setPhoneNumber(s);
        lookup.setCallback(new LoginCompletion(this, lookup));
        lookup.start();
    }

    /**
     * Returns the countries whose dial prefix agrees with the typed digits, keeping only the
     * longest agreeing prefixes; a prefix longer than the input is compared on its first
     * input-length characters only. Example: "77" matches RU ("7", matched becomes 1), then KZ
     * ("77", matched becomes 2), and the final pass drops prefixes shorter than 2, leaving KZ.
     * With "99", GE, TJ, KG, AZ and UZ all agree on two digits and all stay. Null or empty input
     * gives an empty vector.
     */
    public final Vector matchCountries(String phoneString)
    {
        Vector matches;
        int matched;
        int stringLength;
        matches = new Vector();
        if(phoneString == null || phoneString.length() == 0)
            return matches;
        matched = 0;
        for(int i = 0; i < countryList.size(); i++)
        {
            String dialPrefix;
            int checkLength;
            checkLength = (dialPrefix = ((Country)countryList.elementAt(i)).dialPrefix).length();
            // Skips prefixes shorter than the longest match so far; shorter matches that were
            // added earlier are pruned by the loop below.
            if(matched > checkLength || !phoneString.startsWith(checkLength > phoneString.length() ? dialPrefix.substring(0, phoneString.length()) : dialPrefix))
                continue;
            matches.addElement(countryList.elementAt(i));
            matched = checkLength > phoneString.length() ? phoneString.length() : checkLength;
        }

        // stringLength is the longest matched length, capped at the input length. The pruning loop
        // steps i back after each removal so the element shifted into slot i is still checked.
        stringLength = phoneString.length() >= matched ? matched : phoneString.length();
        for(int i = 0; i < matches.size(); i++)
            if(((Country)matches.elementAt(i)).dialPrefix.length() < stringLength)
            {
                matches.removeElementAt(i);
                i--;
            }

        return matches;
    }

    public final String getPhone()
    {
        if(phone == null)
            return "";
        else
            return phone;
    }

    public final void setMode(int i)
    {
        if(mode != i)
            mode = i;
    }

    public final int getRequestType()
    {
        return 1;
    }

    public final int getMode()
    {
        return mode;
    }

    /**
     * First step of the SMS password restore. It clears smsCode and smsId so that appendParameters
     * sends no extras, and parseResponse then reads sms_id from the reply and sets mode 7. The new
     * password is kept for the second step.
     */
    public final void restorePasswordWithSms(ResponseHandler responsehandler, String s)
    {
        restoreNewPassword = s;
        smsCode = null;
        smsId = null;
        requestType = "pwd-restore-with-sms";
        new ApiRequest().start(this, responsehandler);
    }

    /**
     * Second step: with smsCode, the saved new password and the smsId from the first reply all
     * set, appendParameters sends all three, and parseResponse then sets mode 1 and clears them.
     */
    public final void resendRestoreSms(ResponseHandler responsehandler, String s)
    {
        smsCode = s;
        requestType = "pwd-restore-with-sms";
        new ApiRequest().start(this, responsehandler);
    }

    /**
     * The reply replaces balances and qvcBalances, and the balance text becomes the value
     * getTargetUrl returns.
     */
    public final void ping(ResponseHandler responsehandler)
    {
        requestType = "ping";
        new ApiRequest().start(this, responsehandler);
    }

    public final void addBalance(Money money)
    {
        balances.addElement(money);
    }

    /**
     * Starts a fresh OAuth exchange by first clearing the password, token, confirmation id and
     * verification code; the body then carries the phone plus whatever the current mode adds.
     */
    public final void requestOauthToken(ResponseHandler responsehandler)
    {
        requestType = "oauth-token";
        password = null;
        accessToken = "";
        confirmationId = "";
        verificationCode = "";
        new ApiRequest().start(this, responsehandler);
    }

    /**
     * Repeats the oauth-token request with the fields left by earlier steps, so the body follows
     * the current mode; ResponseDelegate calls this after a password change.
     */
    public final void resendOauthCode(ResponseHandler responsehandler)
    {
        requestType = "oauth-token";
        new ApiRequest().start(this, responsehandler);
    }

    /**
     * Keeps both passwords and the flag for appendParameters and wraps the handler in
     * ResponseDelegate. On success the delegate follows up with an oauth-token request; failures
     * go to the given handler.
     */
    public final void changePassword(String oldPassword, String newPassword, boolean invalidateAllTokens, ResponseHandler responsehandler)
    {
        this.oldPassword = oldPassword;
        this.newPassword = newPassword;
        requestType = "pwd-change";
        this.invalidateAllTokens = invalidateAllTokens;
        new ApiRequest().start(this, new ResponseDelegate(responsehandler));
    }

    public final String getCommandName()
    {
        return requestType;
    }

    /**
     * Returns the message set by parseResponse: the balance text after ping, an error text, a
     * fixed text after a password change, or null.
     */
    public final String getTargetUrl()
    {
        return errorMessage;
    }

    /**
     * Only oauth-token and check-user go without authorisation; every other command requires it.
     */
    public final boolean isAuthRequired()
    {
        return !"oauth-token".equals(requestType) && !"check-user".equals(requestType);
    }

    /**
     * Writes the command-specific XML body for the current requestType, passing user-supplied
     * values through AppUtils.escape.
     */
    public final void appendParameters(StringBuffer buf)
    {
        if("check-user".equals(requestType))
        {
            buf.append("<extra name=\"phone\">").append(AppUtils.escape(phone)).append("</extra>");
            return;
        }
        if("pwd-restore-with-sms".equals(requestType))
        {
            // Extras are sent only in the second restore step, when both the SMS code and the new
            // password are set; the first step sends an empty body.
            if(smsCode != null && restoreNewPassword != null)
            {
                buf.append(ApiRequest.buildExtraTag("new_password", AppUtils.escape(restoreNewPassword)));
                buf.append(ApiRequest.buildExtraTag("sms_code", AppUtils.escape(smsCode)));
                buf.append(ApiRequest.buildExtraTag("sms_id", AppUtils.escape(smsId)));
            }
            return;
        }
        if("ping".equals(requestType))
            return;
        if("oauth-token".equals(requestType))
        {
            buf.append("<auth-version>3.0</auth-version>");
            buf.append("<phone>").append(AppUtils.escape(phone)).append("</phone>");
            // The mode picks what follows the phone. Mode 2 asks for a confirmation code, 1 sends
            // the password, 4 the confirmation id and verification code, and 6 a new password with
            // its code and id. Any other mode sends only the version and phone.
            if(mode == 2)
            {
                buf.append("<send-confirmation-code>true</send-confirmation-code>");
                return;
            }
            if(mode == 1)
            {
                buf.append("<password>").append(AppUtils.escape(password)).append("</password>");
                return;
            }
            if(mode == 4)
            {
                buf.append("<code>").append(AppUtils.escape(confirmationId)).append("</code>");
                buf.append("<vcode>").append(AppUtils.escape(verificationCode)).append("</vcode>");
                return;
            }
            if(mode == 6)
            {
                buf.append("<new-password>").append(AppUtils.escape(password)).append("</new-password>");
                buf.append("<confirmation-code>").append(AppUtils.escape(verificationCode)).append("</confirmation-code>");
                buf.append("<new-password-days-count>90</new-password-days-count>");
                buf.append("<confirmation-id>").append(AppUtils.escape(confirmationId)).append("</confirmation-id>");
                return;
            }
        } else
        if("pwd-change".equals(requestType))
        {
            buf.append("<extra name=\"old_password\">").append(AppUtils.escape(oldPassword)).append("</extra>");
            buf.append("<extra name=\"new_password\">").append(AppUtils.escape(newPassword)).append("</extra>");
            // The flag travels as "1" or "0".
            buf.append(ApiRequest.buildExtraTag("invalidate_all_tokens", invalidateAllTokens ? "1" : "0"));
        }
    }

    /**
     * Reads the reply for the command last started, using the same requestType that built its
     * body.
     */
    public final void parseResponse(XmlReader xmlreader)
    {
        // Cleared first so that a message from an earlier reply never carries into this one.
        errorMessage = null;
        if("ping".equals(requestType))
        {
            // The first loop reads balance elements up to the closing balances tag, and the second
            // continues from there to the closing qvc tag. Balances must therefore come first in
            // the reply, or the qvc entries are passed over.
            balances.removeAllElements();
            do
            {
                if(xmlreader.getEventType() == XmlReader.END_DOCUMENT)
                    break;
                if(xmlreader.getEventType() == XmlReader.END_TAG && "balances".equals(xmlreader.getName()))
                    break;
                if(xmlreader.getEventType() == XmlReader.START_TAG && "balance".equals(xmlreader.getName()))
                {
                    // A non-numeric code attribute throws NumberFormatException out of this
                    // method.
                    int code = Integer.parseInt(xmlreader.getAttribute("code"));
                    String amount = xmlreader.nextText();
                    addBalance(new Money(amount, code));
                }
                xmlreader.next();
            } while(true);
            Vector qvcList = new Vector();
            do
            {
                if(xmlreader.getEventType() == XmlReader.END_DOCUMENT)
                    break;
                if(xmlreader.getEventType() == XmlReader.END_TAG && "qvc".equals(xmlreader.getName()))
                    break;
                if(xmlreader.getEventType() == XmlReader.START_TAG && "qvc_bal".equals(xmlreader.getName()))
                {
                    int cur;
                    String value = xmlreader.getAttribute("cur");
                    cur = Integer.parseInt(value);
                    qvcList.addElement(new Integer(cur));
                }
                xmlreader.next();
            } while(true);
            // Only the cur attribute of each qvc_bal is kept, copied into an int array; with no
            // entries the array is empty.
            qvcBalances = new int[qvcList.size()];
            for(int i = 0; i < qvcList.size(); i++)
                qvcBalances[i] = ((Integer)qvcList.elementAt(i)).intValue();

            errorMessage = buildBalanceText();
            return;
        }
        if("pwd-restore-with-sms".equals(requestType))
        {
            // Either field being set means this reply answers the second step, so the restore is
            // done: mode returns to 1 and the step fields are cleared. Otherwise the reply to the
            // first step is scanned for sms_id.
            if(smsCode != null || smsId != null)
            {
                mode = 1;
                smsId = null;
                restoreNewPassword = null;
                smsCode = null;
                return;
            }
            while(xmlreader.getEventType() != XmlReader.END_DOCUMENT) 
            {
                if("sms_id".equals(xmlreader.getName()) && xmlreader.getEventType() == XmlReader.START_TAG)
                {
                    smsId = xmlreader.nextText();
                    mode = 7;
                }
                xmlreader.next();
            }
            return;
        }
        if("oauth-token".equals(requestType))
        {
            do
            {
                if(xmlreader.getEventType() == XmlReader.END_DOCUMENT)
                    break;
                if("result-code".equals(xmlreader.getName()) && xmlreader.getEventType() == XmlReader.START_TAG)
                {
                    int rc;
                    xmlreader.next();
                    // Codes 0 and 860 leave errorMessage null, and any other code sets it from
                    // ApiRequest.getErrorText. Scanning continues either way, so ids or a token in
                    // the same reply are still stored.
                    switch(rc = Integer.parseInt(xmlreader.getText()))
                    {
                    case 0:
                    case 860:
                        break;

                    default:
                       errorMessage = ApiRequest.getErrorText(rc);
                        break;
                    }
                }
                // Either a code or a confirmation-id element fills confirmationId, which mode 4
                // and mode 6 requests send back.
                if(("code".equals(xmlreader.getName()) || "confirmation-id".equals(xmlreader.getName())) && xmlreader.getEventType() == XmlReader.START_TAG)
                {
                    xmlreader.next();
                    confirmationId = xmlreader.getText();
                } else
                if("access-token".equals(xmlreader.getName()) && xmlreader.getEventType() == XmlReader.START_TAG)
                {
                    // Both branches store the token as received, unencrypted; once it arrives, the
                    // verification code and password are cleared.
                    xmlreader.next();
                    if(mode == 6)
                    {
                        accessToken = xmlreader.getText();
                    } else
                    {
                        System.out.println("Plaintext token");
                        accessToken = xmlreader.getText();
                    }
                    verificationCode = "";
                    password = "";
                }
                xmlreader.next();
            } while(true);
            return;
        }
        if("check-user".equals(requestType))
        {
            do
            {
                if(xmlreader.getEventType() == XmlReader.END_DOCUMENT)
                    break;
                if("result-code".equals(xmlreader.getName()) && xmlreader.getEventType() == XmlReader.START_TAG)
                {
                    int rc;
                    xmlreader.next();
                    // Codes 0 and 335 leave errorMessage null; any other code sets it from
                    // ApiRequest.getErrorText.
                    switch(rc = Integer.parseInt(xmlreader.getText()))
                    {
                    case 0:
                    case 335:
                        break;

                    default:
                        errorMessage = ApiRequest.getErrorText(rc);
                        break;
                    }
                }
                if("p".equals(xmlreader.getName()) && xmlreader.getEventType() == XmlReader.START_TAG)
                {
                    xmlreader.next();
                    // A p element with text "1" marks that the user has a password; any other text
                    // clears the flag.
                    passwordSet = "1".equals(xmlreader.getText());
                }
                xmlreader.next();
            } while(true);
            return;
        }
        // A successful change adopts the new password and drops the old token and confirmation id,
        // so a new token must be obtained. It also returns to mode 1 and saves the record at once,
        // and errorMessage carries a fixed success text.
        if("pwd-change".equals(requestType))
        {
            password = newPassword;
            accessToken = "";
            confirmationId = "";
            mode = 1;
            store.save();
            errorMessage = "Пароль успешно изменен";
        }
    }

    public final RecordStoreManager getStore()
    {
        return store;
    }

    /**
     * Reads fields in exactly the order writeTo writes them, discarding several slots. Calling
     * login with the stored phone also sets state -2 and starts a phone lookup.
     */
    public final void readFrom(DataInputStream stream) throws IOException
    {
        login(stream.readUTF());
        stream.readUTF();
        stream.readInt();
        password = stream.readUTF();
        passwordSet = stream.readBoolean();
        stream.readBoolean();
        long version = stream.readLong();
        // The stored provider version is pushed into the ProviderRegistry singleton.
        ProviderRegistry.getInstance().version = version;
        startTime = stream.readLong();
        stream.readUTF();
        // Fields from here on may be absent in older records; an IOException while reading them
        // sets mode -1 so that the mode is derived below.
        boolean encrypted = false;
        try
        {
            encrypted = stream.readBoolean();
            stream.readBoolean();
            confirmationId = stream.readUTF();
            accessToken = stream.readUTF();
            int cookieCount = stream.readInt();
            byte cookieData[] = new byte[cookieCount];
            stream.read(cookieData);
            mode = stream.readInt();
            accessToken = stream.readUTF();
            smsId = stream.readUTF();
            restoreNewPassword = stream.readUTF();
        }
        catch(IOException ioex)
        {
            mode = -1;
        }
        // When the record says the password was scrambled, the value read is passed through
        // AppUtils.scramble with the key derived from the stored phone, the same call writeTo uses
        // when saving.
        if(encrypted)
        {
            String key = AppUtils.deriveKey(phone);
            password = AppUtils.scramble(password, key);
        }
        // Records from older formats carry no mode; derive it from what was stored
        if(mode == -1)
            if(phone != null && !"".equals(phone) && password != null && !"".equals(password))
             setMode(1);
            else if(accessToken != null && !"".equals(accessToken))
             setMode(5);
            else
                setMode(0);
    }

    /**
     * Writes the account record. The order, placeholder values and slot count must match readFrom,
     * which reads by position.
     */
    public final void writeTo(DataOutputStream stream) throws IOException
    {
        stream.writeUTF(getPhone());
        String firmware = "";
        stream.writeUTF(firmware);
        stream.writeInt(0);
        String outputPassword = password;
        // The password is scrambled with a phone-derived key only when there is a phone and a
        // non-empty password; the encryptOnSave flag written below tells readFrom to pass it
        // through scramble on load.
        if(encryptOnSave && phone != null && password != null && password.length() != 0)
        {
            String key = AppUtils.deriveKey(phone);
            outputPassword = AppUtils.scramble(password, key);
        }
        // writeUTF throws NullPointerException on null, so a cleared password is saved as an empty
        // string.
        if(outputPassword == null)
            outputPassword = "";
        stream.writeUTF(outputPassword);
        stream.writeBoolean(passwordSet);
        stream.writeBoolean(false);
        stream.writeLong(ProviderRegistry.getInstance().getVersion());
        stream.writeLong(startTime);
        stream.writeUTF("");
        stream.writeBoolean(encryptOnSave);
        stream.writeBoolean(autoLogin);
        stream.writeUTF(confirmationId);
        // This empty string and zero-length byte block fill the slots that readFrom reads as the
        // first token value and the cookie data.
        stream.writeUTF("");
        stream.writeInt(0);
        stream.write(new byte[0]);
        stream.writeInt(mode);
        stream.writeUTF(accessToken);
        stream.writeUTF(smsId == null ? "" : smsId);
        stream.writeUTF(restoreNewPassword == null ? "" : restoreNewPassword);
    }

    public final String getLabel()
    {
        return "user";
    }

    public final Persistable getPayload()
    {
        return this;
    }

    public final void setPayload(Persistable persistable)
    {
    }

    public final Enumeration getChildren()
    {
        Vector v = new Vector(1);
        v.addElement(this);
        return v.elements();
    }

    /**
     * Expanding clears the phone (login(null), which also starts a lookup) and the password;
     * collapsing does nothing.
     */
    public final void setExpanded(boolean expanded)
    {
        if(expanded)
        {
            login(null);
            password = null;
        }
    }

    /**
     * Loads the saved account through the store after an optional progress message; getInstance
     * must have run so that store is set.
     */
    public final void execute(ProgressListener progresslistener)
    {
        if(progresslistener != null)
            progresslistener.showMessage("Загрузка учетной записи");
        store.load();
    }

    /**
     * Puts one Money per line; trim removes the final newline, and an empty list gives an empty
     * string.
     */
    private String buildBalanceText()
    {
        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < balances.size(); i++)
            sb.append(((Money)balances.elementAt(i)).toString()).append("\n");

        return sb.toString().trim();
    }

    /**
     * Linear lookup in the currency table: 840 gives "USD", and an unknown number gives null.
     */
    public final String getCurrencyName(int code)
    {
        for(int i = 0; i < currencyList.size(); i++)
            if(((Currency)currencyList.elementAt(i)).number == code)
                return ((Currency)currencyList.elementAt(i)).code;

        return null;
    }

    /**
     * Reverse lookup: "EUR" gives 978, and an unknown code gives 0.
     */
    public final int getCurrencyNumber(String code)
    {
        for(int i = 0; i < currencyList.size(); i++)
            if(((Currency)currencyList.elementAt(i)).code.equals(code))
                return ((Currency)currencyList.elementAt(i)).number;

        return 0;
    }

    public final int getPriority()
    {
        return 0;
    }

    public final String getContentType()
    {
        return "xml";
    }

    /**
     * Package-level setter that returns the value it set.
     */
    static int setState(Account account, int newState)
    {
        account.state = newState;
        return newState;
    }

    private static Account instance;
    private boolean encryptOnSave = true;
    private boolean autoLogin = true;
    /**
     * Starts at -1 and is -2 while a phone lookup runs; isSmsPending tests 2, isPasswordRequired
     * tests 1, and isStateFinal tests 3 or a ProviderRegistry entry.
     */
    private int state = -1;
    /**
     * Static: set when the class loads and replaced by readFrom.
     */
    private static long startTime = System.currentTimeMillis();
    /**
     * Step of the auth flow that picks the oauth-token body. The values 0, 1, 2, 4, 5, 6 and 7 are
     * used in this class, and readFrom derives the mode when a record has none.
     */
    public int mode = 0;
    private String errorMessage;
    private String phone;
    private boolean passwordSet = false;
    private String password = "";
    private String newPassword;
    public String confirmationId = "";
    public String verificationCode = "";
    /**
     * Holds either plain text or "encrypted" followed by Base64 ciphertext; decryptToken tells
     * them apart by that prefix.
     */
    private String accessToken = "";
    private String passwordKey = "";
    public int qvcBalances[] = new int[0];
    public Vector balances = new Vector();
    private RecordStoreManager store;
    /**
     * Selects both the body appendParameters writes and the branch parseResponse takes; each
     * request method sets it before starting.
     */
    private String requestType;
    private Vector countryList;
    private Vector currencyList;
    private String smsCode;
    public String restoreNewPassword;
    private String smsId;
    private String oldPassword;
    private boolean invalidateAllTokens;
}
