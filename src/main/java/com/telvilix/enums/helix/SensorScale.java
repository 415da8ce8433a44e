/*
 * Lists the measurement units a sensor reading can carry, each pairing a JSON string with a
 * display string resource id, with 0 passed where no resource is given. SensorType holds ordered
 * arrays of these constants and resolves a unit either by its index in that array or by matching
 * getJsonString. The getFromValue here covers only a handful of strings and falls back to
 * DIMENSIONLESS for everything else.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum SensorScale implements Mapable, Displayable {
    // dimensionless
    DIMENSIONLESS("dimensionless", R.string.space),

    // temperature scale
    CELSIUS("celcius", R.string.degrees_c),
    FAHRENHEIT("fahrenheit", R.string.degrees_f),

    // luminance scale
    LUX("lux", 0),

    // uv index
    UV_INDEX("uvIndex", R.string.space),

    // percentage
    PERCENTAGE("percentage", R.string.percent),

    // power level
    WATT("watt", R.string.watts),
    BTU_PER_HR("btu/h", 0),

    // humidity
    GRAMS_PER_CUBIC_MTR("g/m^3", 0),

    // velocity
    MTR_PER_SEC("m/s", 0),
    MI_PER_HR("mph", 0),

    // direction
    DEGREES("degrees", 0),

    // atmospheric pressure
    KPA("kPa", 0),
    IN_OF_HG("inches of mercury", 0),

    // solar radiation
    WATTS_PER_SQ_MTR("W/m^2", 0),

    // rainfall
    MM_PER_HR("mm/h", 0),
    IN_PER_HR("in/h", 0),

    // tide level
    METERS("meter", 0),
    FEET("feet", 0),

    // weight
    KG("kg", 0),
    LBS("lbs", 0),

    // voltage
    VOLTS("v", 0),
    MILLIVOLTS("mV", 0),

    // current
    AMPS("a", 0),
    MILLIAMPS("mA", 0),

    // parts per million
    PPM("ppm", 0),

    // length
    CENTIMETERS("cm", 0),

    // angle-position
    DEGREES_NORTH("degreesFromNorth", 0),
    DEGREES_SOUTH("degreesFromSouth", 0),

    // rotation
    RPM("rpm", 0),
    HZ("hz", 0),

    // kHz
    KHZ("kHz", 0),

    // seismic intensity
    MERCALLI("mercalli", 0),
    EU_MACROSEISMIC("europeanMacroseismic", 0),
    LIEDU("liedu", 0),
    SHINDO("shindo", 0),

    // seismic magnitude
    LOCAL("local", 0),
    MOMENT("moment", 0),
    SURFACE_WAVE("surfaceWave", 0),
    BODY_WAVE("bodyWave", 0),

    // electrical resistance
    OHMS("ohmMeter", 0),

    // electrical conductance
    SIEMENS_PER_MTR("siemensPerMetre", 0),

    // loudness
    DB("db", 0),
    DBA("dBA", 0),

    // moisture
    CUBIC_MTR_PER_CUBIC_MTR("m^3/m^3", 0),
    IMPEDANCE("impedance", 0),
    WATER_ACTIVITY("waterActivity", 0),

    // time
    SECONDS("seconds", 0),

    // particulate matter
    MOLES_PER_CUBIC_MTR("mol/m^3", 0),
    MICROGRAMS_PER_CUBIC_MTR("ug/^m^3", 0),

    // PH
    PH("pH", 0),

    // blood pressure
    SYSTOLIC("systolic", 0),
    DIASTOLIC("diastolic", 0),

    // joule
    JOULE("joule", 0),

    // accleration axis
    MTRS_PER_SEC_SQ("m/s^2", 0),

    // rf signal strength
    RSSI("rssi", 0),
    DBM("dBm", 0),

    // water flow
    LITERS_PER_HR("l/h", 0),

    // heart rate
    BEATS_PER_MIN("bpm", 0),

    // tank capacity
    LITER("liter", 0),
    CUBIC_MTR("m^3", 0),
    GALLONS("gallons", 0),

    // air flow
    CUBIC_MTRS_PER_HR("m^3/h", 0),
    CUBIC_FT_PER_MIN("cfm", 0),

    // body mass index
    BMI_INDEX("bmiIndex", R.string.space),

    // radon concentration
    PICOCURIE_PER_LITER("pCi/L", 0),
    BECQUEREL_PER_CUBIC_MTR("bq/m^3", 0),

    // respiratory rate
    BREATHS_PER_MIN("bpm", 0);

    /**
     * The JSON strings are not unique: BEATS_PER_MIN and BREATHS_PER_MIN both hold "bpm". A string
     * lookup tells them apart only because each SensorType scale list contains just one of the
     * two.
     */
    private String mJsonString;
    /**
     * Android string resource id for the unit label, or 0 for most constants here, as passed to
     * the constructor.
     */
    private int mStringResourceId;

    SensorScale(String jsonString, int resourceId) {
        mJsonString = jsonString;
        mStringResourceId = resourceId;
    }

    /**
     * Same value for every constant. The number used for a scale is its index in a SensorType's
     * scale array, from SensorType.getScaleByteCode.
     */
    @Override
    public int getByteCode() {
        return 0;
    }

    /**
     * Resolves only five strings, matched exactly and case-sensitively, so null, empty or any
     * other string, e.g. "kPa", gives DIMENSIONLESS. For a full lookup use
     * SensorType.getScale(String), which searches one type's own scale list.
     */
    public static SensorScale getFromValue(String jsonValue) {
        if (TextUtils.isEmpty(jsonValue)) {
            return DIMENSIONLESS;
        }

        switch (jsonValue) {
            case "fahrenheit":
                return FAHRENHEIT;
            case "lux":
                return LUX;
            case "percentage":
                return PERCENTAGE;
            case "uvIndex":
                return UV_INDEX;
            // This must equal the string CELSIUS was built with, letter for letter, or Celsius
            // readings would resolve to DIMENSIONLESS.
            case "celcius":
                return CELSIUS;
            default:
                return DIMENSIONLESS;
        }
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
