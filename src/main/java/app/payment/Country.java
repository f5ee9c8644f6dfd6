/*
 * Pairs a country's ISO code with its dial prefix, which matchCountries compares with typed
 * digits, and loads the flag image lazily.
 */
package app.payment;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class Country
{

    public Country(String isoCode, String dialPrefix)
    {
        this.isoCode = isoCode;
        this.dialPrefix = dialPrefix;
    }

    /**
     * Loads /countries/<iso lower case>.png once, for example /countries/ru.png for RU; if loading
     * fails the field stays null and the next call tries again.
     */
    public final Image getFlag()
    {
        if(flag == null)
            try
            {
                flag = Image.createImage((new StringBuffer("/countries/")).append(isoCode.toLowerCase()).append(".png").toString());
            }
            catch(IOException ioe) { }
        return flag;
    }

    private String isoCode;
    public final String dialPrefix;
    private Image flag;
}
