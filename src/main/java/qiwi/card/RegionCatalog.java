/*
 * Builds the card delivery regions from four constant tables on the first call to getRegions,
 * wrapping each region as a RegionRequest whose items are its cities as DeliveryOption entries.
 * Later calls return the same Vector.
 */
package qiwi.card;

import java.util.Vector;

/**
 * Регионы доставки пластиковой карты с их городами.
 * Код региона - region_id запроса qvc-get-regions, код города - атрибут city его ответа.
 */
public final class RegionCatalog {
    /**
     * Index i of REGION_IDS, REGION_NAMES, CITY_IDS and CITY_NAMES describes the same region, so
     * adding a region means adding to all four tables at the same index.
     */
    private static final int[] REGION_IDS = { 77, 78, 50, 66, 54, 16, 23 };

    private static final String[] REGION_NAMES = {
        "Москва",
        "Санкт-Петербург",
        "Московская область",
        "Свердловская область",
        "Новосибирская область",
        "Республика Татарстан",
        "Краснодарский край"
    };

    /**
     * The inner loop runs over CITY_IDS, so each CITY_NAMES row needs at least as many names as
     * the matching row here.
     */
    private static final int[][] CITY_IDS = {
        { 7701, 7702 },
        { 7801, 7802 },
        { 5001, 5002, 5003 },
        { 6601, 6602 },
        { 5401, 5402 },
        { 1601, 1602 },
        { 2301, 2302 }
    };

    private static final String[][] CITY_NAMES = {
        { "Москва", "Зеленоград" },
        { "Санкт-Петербург", "Колпино" },
        { "Подольск", "Химки", "Мытищи" },
        { "Екатеринбург", "Нижний Тагил" },
        { "Новосибирск", "Бердск" },
        { "Казань", "Набережные Челны" },
        { "Краснодар", "Сочи" }
    };

    /**
     * Built once and then shared, so a caller that changes this Vector or its items changes it for
     * every later caller.
     */
    private static Vector regions;

    private RegionCatalog() {
    }

    /**
     * @return Vector of RegionRequest, each holding its cities as DeliveryOption items
     */
    public static Vector getRegions() {
        if (regions == null) {
            regions = new Vector(REGION_IDS.length);
            for (int i = 0; i < REGION_IDS.length; i++) {
                RegionRequest region = new RegionRequest(REGION_IDS[i], REGION_NAMES[i]);
                for (int j = 0; j < CITY_IDS[i].length; j++) {
                    // For example, region 50 (index 2) gets three cities: 5001 Подольск, 5002
                    // Химки and 5003 Мытищи.
                    region.getItems().addElement(new DeliveryOption(CITY_IDS[i][j], CITY_NAMES[i][j]));
                }
                regions.addElement(region);
            }
        }
        return regions;
    }
}
