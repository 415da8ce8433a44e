/*
 * Catalogues the sensor kinds a device can report, each with a numeric code, a JSON name, a
 * display string resource id and an ordered list of SensorScale units. Incoming data is mapped to
 * a type by code or by JSON name through the two getFromValue overloads, and both fall back to
 * GENERAL_PURPOSE for anything unknown. A reading's unit is then resolved against that type's
 * scale array, either by index with getScale(int) or by JSON string with getScale(String).
 * getScaleByteCode turns a scale back into its index, so the order inside each array is the
 * numbering of that type's units.
 */
package com.telvilix.enums.helix;

import android.text.TextUtils;

import com.telvilix.R;

public enum SensorType implements Mapable, Displayable {
    /**
     * Scale index 0 is CELSIUS and 1 is FAHRENHEIT. Reordering any of these arrays changes which
     * unit each index stands for, in both getScale(int) and getScaleByteCode.
     */
    TEMPERATURE(1, "temperature", R.string.temperature_reading, new SensorScale[] {
            SensorScale.CELSIUS,
            SensorScale.FAHRENHEIT
    }),
    /**
     * This is the fallback for unknown codes and names in both getFromValue overloads. Its
     * resource id is 0, so it carries no label string here.
     */
    GENERAL_PURPOSE(2, "generalPurposeValue", 0, new SensorScale[] {
            SensorScale.PERCENTAGE,
            SensorScale.DIMENSIONLESS
    }),

    LUMINANCE(3, "luminance", R.string.luminance_reading, new SensorScale[]{
            SensorScale.PERCENTAGE,
            SensorScale.LUX
    }),

    POWER(4, "power", R.string.power_reading, new SensorScale[] {
            SensorScale.WATT,
            SensorScale.BTU_PER_HR
    }),

    HUMIDITY(5, "humidity", R.string.humidity_reading, new SensorScale[] {
            SensorScale.PERCENTAGE,
            SensorScale.GRAMS_PER_CUBIC_MTR
    }),

    VELOCITY(6, "velocity", 0, new SensorScale[] {
            SensorScale.MTR_PER_SEC,
            SensorScale.MI_PER_HR
    }),

    DIRECTION(7, "direction", 0, new SensorScale[] {
            SensorScale.DEGREES
    }),

    ATMOS_PRESSURE(8, "atmosphericPressure", 0, new SensorScale[] {
            SensorScale.KPA,
            SensorScale.IN_OF_HG
    }),

    /**
     * Same scale list contents as ATMOS_PRESSURE, but with its own code and JSON name, so the two
     * resolve to separate constants.
     */
    BAROM_PRESSURE(9, "barometricPressure", 0, new SensorScale[] {
            SensorScale.KPA,
            SensorScale.IN_OF_HG
    }),

    SOLAR_RADIATION(10, "solarRadiation", 0, new SensorScale[] {
            SensorScale.WATTS_PER_SQ_MTR
    }),

    DEWPOINT(11, "dewPoint", 0, new SensorScale[] {
            SensorScale.CELSIUS,
            SensorScale.FAHRENHEIT
    }),

    RAIN_RATE(12, "rainRate", 0, new SensorScale[] {
            SensorScale.MM_PER_HR,
            SensorScale.IN_PER_HR
    }),

    TIDE_LEVEL(13, "tideLevel", 0, new SensorScale[] {
            SensorScale.METERS,
            SensorScale.FEET
    }),

    WEIGHT(14, "weight", 0, new SensorScale[] {
            SensorScale.KG,
            SensorScale.LBS
    }),

    VOLTAGE(15, "voltage", 0, new SensorScale[] {
            SensorScale.VOLTS,
            SensorScale.MILLIVOLTS
    }),

    /**
     * Java allows the trailing comma in an array initialiser and it adds no element, so this list
     * still holds two scales. The same holds for MUSCLE_MASS and BONE_MASS.
     */
    CURRENT(16, "current", 0, new SensorScale[] {
            SensorScale.AMPS,
            SensorScale.MILLIAMPS,
    }),

    CO2_LEVEL(17, "co2Level", 0, new SensorScale[] {
            SensorScale.PPM
    }),

    AIR_FLOW(18, "airFlow", 0, new SensorScale[] {
            SensorScale.CUBIC_MTRS_PER_HR,
            SensorScale.CUBIC_FT_PER_MIN
    }),

    TANK_CAPACITY(19, "tankCapacity", 0, new SensorScale[] {
            SensorScale.LITER,
            SensorScale.CUBIC_MTR,
            SensorScale.GALLONS
    }),

    DISTANCE(20, "distance", 0, new SensorScale[] {
            SensorScale.METERS,
            SensorScale.CENTIMETERS,
            SensorScale.FEET
    }),

    /**
     * Index 0 here is PERCENTAGE, 1 is DEGREES_NORTH and 2 is DEGREES_SOUTH.
     */
    ANGLE(21, "anglePosition", 0, new SensorScale[] {
            SensorScale.PERCENTAGE,
            SensorScale.DEGREES_NORTH,
            SensorScale.DEGREES_SOUTH
    }),

    ROTATION(22, "rotation", 0, new SensorScale[] {
            SensorScale.RPM,
            SensorScale.HZ
    }),

    WATER_TEMP(23, "waterTemperature", 0, new SensorScale[] {
            SensorScale.CELSIUS,
            SensorScale.FAHRENHEIT
    }),

    SOIL_TEMP(24, "soilTemperature", 0, new SensorScale[] {
            SensorScale.CELSIUS,
            SensorScale.FAHRENHEIT
    }),

    SEISMIC_INTENSITY(25, "seismicIntensity", 0, new SensorScale[] {
            SensorScale.MERCALLI,
            SensorScale.EU_MACROSEISMIC,
            SensorScale.LIEDU,
            SensorScale.SHINDO
    }),

    SEISMIC_MAGNITUDE(26, "seismicMagnitude", 0, new SensorScale[] {
            SensorScale.LOCAL,
            SensorScale.MOMENT,
            SensorScale.SURFACE_WAVE,
            SensorScale.BODY_WAVE
    }),

    ULTRAVIOLET(27, "ultraviolet", R.string.ultraviolet_reading, new SensorScale[] {
            SensorScale.UV_INDEX
    }),

    RESISTANCE(28, "electricalResistance", 0, new SensorScale[] {
            SensorScale.OHMS
    }),

    CONDUCTANCE(29, "electricalConductivity", 0, new SensorScale[] {
            SensorScale.SIEMENS_PER_MTR
    }),

    LOUDNESS(30, "loudness", 0, new SensorScale[] {
            SensorScale.DB,
            SensorScale.DBA
    }),

    MOISTURE(31, "moisture", 0, new SensorScale[] {
            SensorScale.PERCENTAGE,
            SensorScale.CUBIC_MTR_PER_CUBIC_MTR,
            SensorScale.IMPEDANCE,
            SensorScale.WATER_ACTIVITY
    }),

    FREQUENCY(32, "frequency", 0, new SensorScale[] {
            SensorScale.HZ,
            SensorScale.KHZ
    }),

    TIME(33, "time", 0, new SensorScale[] {
            SensorScale.SECONDS
    }),

    TARGET_TEMP(34, "targetTemperature", 0, new SensorScale[] {
            SensorScale.CELSIUS,
            SensorScale.FAHRENHEIT
    }),

    PARTICULATE(35, "particulateMatter", 0, new SensorScale[] {
            SensorScale.MOLES_PER_CUBIC_MTR,
            SensorScale.MICROGRAMS_PER_CUBIC_MTR
    }),

    FORMALDEHYDE(36, "formaldehydeLevel", 0, new SensorScale[] {
            SensorScale.MOLES_PER_CUBIC_MTR
    }),

    RADON(37, "radonConcentration", 0, new SensorScale[] {
            SensorScale.BECQUEREL_PER_CUBIC_MTR,
            SensorScale.PICOCURIE_PER_LITER
    }),

    METHANE(38, "methaneDensity", 0, new SensorScale[] {
            SensorScale.MOLES_PER_CUBIC_MTR
    }),

    VOC(39, "volatileOrganicCompound", 0, new SensorScale[] {
            SensorScale.MOLES_PER_CUBIC_MTR,
            SensorScale.PPM
    }),

    CO_LEVEL(40, "carbonMonoxideLevel", 0, new SensorScale[] {
            SensorScale.MOLES_PER_CUBIC_MTR,
            SensorScale.PPM
    }),

    SOIL_HUMIDITY(41, "soilHumidity", 0, new SensorScale[] {
            SensorScale.PERCENTAGE
    }),

    SOIL_REACTIVITY(42, "soilReactivity", 0, new SensorScale[] {
            SensorScale.PH
    }),

    SOIL_SALINITY(43, "soilSalinity", 0, new SensorScale[] {
            SensorScale.MOLES_PER_CUBIC_MTR
    }),

    /**
     * Its only scale, BEATS_PER_MIN, shares "bpm" with BREATHS_PER_MIN, which appears only under
     * RESPIRATORY_RATE. getScale("bpm") therefore returns the unit that belongs to the type it is
     * called on.
     */
    HEART_RATE(44, "heartRate", 0, new SensorScale[] {
            SensorScale.BEATS_PER_MIN
    }),

    BLOOD_PRESSURE(45, "bloodPressure", 0, new SensorScale[] {
            SensorScale.SYSTOLIC,
            SensorScale.DIASTOLIC
    }),

    MUSCLE_MASS(46, "muscleMass", 0, new SensorScale[] {
            SensorScale.KG,
    }),

    FAT_MASS(47, "fatMass", 0, new SensorScale[] {
            SensorScale.KG
    }),

    BONE_MASS(48, "boneMass", 0, new SensorScale[] {
            SensorScale.KG,
    }),

    BODY_WATER(49, "totalBodyWater", 0, new SensorScale[] {
            SensorScale.KG
    }),

    METAB_RATE(50, "basicMetabolicRate", 0, new SensorScale[] {
            SensorScale.JOULE
    }),

    BMI(51, "bodyMassIndex", 0, new SensorScale[] {
            SensorScale.BMI_INDEX
    }),

    ACCEL_X_AXIS(52, "accelerationXAxis", 0, new SensorScale[] {
            SensorScale.MTRS_PER_SEC_SQ
    }),

    ACCEL_Y_AXIS(53, "accelerationYAxis", 0, new SensorScale[] {
            SensorScale.MTRS_PER_SEC_SQ
    }),

    ACCEL_Z_AXIS(54, "accelerationZAxis", 0, new SensorScale[] {
            SensorScale.MTRS_PER_SEC_SQ
    }),

    SMOKE(55, "smokeDensity", 0, new SensorScale[] {
            SensorScale.PERCENTAGE
    }),

    WATER_FLOW(56, "waterFlow", 0, new SensorScale[] {
            SensorScale.LITERS_PER_HR
    }),

    WATER_PRESSURE(57, "waterPressure", 0, new SensorScale[] {
            SensorScale.KPA
    }),

    RF_SIGNAL(58, "rfSignalStrength", 0, new SensorScale[] {
            SensorScale.RSSI,
            SensorScale.DBM
    }),

    /**
     * Codes run 1 to 58 and then 60. No constant holds 59.
     */
    RESPIRATORY_RATE(60, "respiratoryRate", 0, new SensorScale[] {
            SensorScale.BREATHS_PER_MIN
    });

    /**
     * This is the code returned by getByteCode. getFromValue(int) does not read this field but
     * repeats every code in its own switch, so a new constant needs a matching case there.
     */
    private int mByteCode;
    /**
     * getFromValue(String) matches these names in a separate switch, which also accepts
     * "electricalResistivity" as an extra name for RESISTANCE.
     */
    private String mJsonString;
    private int mStringResourceId;
    /**
     * This is the ordered unit list. getScales hands out this same array, so its order and
     * contents are shared by every caller.
     */
    private SensorScale[] mScales;

    SensorType(int byteCode, String jsonString, int resourceId, SensorScale[] scales) {
        mByteCode = byteCode;
        mJsonString = jsonString;
        mStringResourceId = resourceId;
        mScales = scales;
    }

    /**
     * Maps a numeric code to its constant with an explicit switch rather than by scanning
     * values(). For every constant, getByteCode followed by this method gives the same constant
     * back, e.g. 60 → RESPIRATORY_RATE → 60.
     */
    public static SensorType getFromValue(int byteCode) {
        switch(byteCode) {
            case 1:
                return TEMPERATURE;
            case 2:
                return GENERAL_PURPOSE;
            case 3:
                return LUMINANCE;
            case 4:
                return POWER;
            case 5:
                return HUMIDITY;
            case 6:
                return VELOCITY;
            case 7:
                return DIRECTION;
            case 8:
                return ATMOS_PRESSURE;
            case 9:
                return BAROM_PRESSURE;
            case 10:
                return SOLAR_RADIATION;
            case 11:
                return DEWPOINT;
            case 12:
                return RAIN_RATE;
            case 13:
                return TIDE_LEVEL;
            case 14:
                return WEIGHT;
            case 15:
                return VOLTAGE;
            case 16:
                return CURRENT;
            case 17:
                return CO2_LEVEL;
            case 18:
                return AIR_FLOW;
            case 19:
                return TANK_CAPACITY;
            case 20:
                return DISTANCE;
            case 21:
                return ANGLE;
            case 22:
                return ROTATION;
            case 23:
                return WATER_TEMP;
            case 24:
                return SOIL_TEMP;
            case 25:
                return SEISMIC_INTENSITY;
            case 26:
                return SEISMIC_MAGNITUDE;
            case 27:
                return ULTRAVIOLET;
            case 28:
                return RESISTANCE;
            case 29:
                return CONDUCTANCE;
            case 30:
                return LOUDNESS;
            case 31:
                return MOISTURE;
            case 32:
                return FREQUENCY;
            case 33:
                return TIME;
            case 34:
                return TARGET_TEMP;
            case 35:
            // 59 has no constant of its own and is read as particulate matter. PARTICULATE itself
            // reports 35, so a value decoded from 59 is encoded back as 35.
            case 59:
                return PARTICULATE;
            case 36:
                return FORMALDEHYDE;
            case 37:
                return RADON;
            case 38:
                return METHANE;
            case 39:
                return VOC;
            case 40:
                return CO_LEVEL;
            case 41:
                return SOIL_HUMIDITY;
            case 42:
                return SOIL_REACTIVITY;
            case 43:
                return SOIL_SALINITY;
            case 44:
                return HEART_RATE;
            case 45:
                return BLOOD_PRESSURE;
            case 46:
                return MUSCLE_MASS;
            case 47:
                return FAT_MASS;
            case 48:
                return BONE_MASS;
            case 49:
                return BODY_WATER;
            case 50:
                return METAB_RATE;
            case 51:
                return BMI;
            case 52:
                return ACCEL_X_AXIS;
            case 53:
                return ACCEL_Y_AXIS;
            case 54:
                return ACCEL_Z_AXIS;
            case 55:
                return SMOKE;
            case 56:
                return WATER_FLOW;
            case 57:
                return WATER_PRESSURE;
            case 58:
                return RF_SIGNAL;
            case 60:
                return RESPIRATORY_RATE;
            // Unknown codes, e.g. 0, negatives or 61, give GENERAL_PURPOSE rather than failing.
            default:
                return GENERAL_PURPOSE;
        }
    }

    @Override
    public int getByteCode() {
        return mByteCode;
    }

    /**
     * An exact, case-sensitive match on the JSON name. Null or empty input returns GENERAL_PURPOSE
     * early; a switch on a null String would throw NullPointerException, so this check has to come
     * first.
     */
    public static SensorType getFromValue(String jsonValue) {
        if (TextUtils.isEmpty(jsonValue)) {
            return GENERAL_PURPOSE;
        }

        switch (jsonValue) {
            // Two names map to RESISTANCE, but getJsonString returns only "electricalResistance",
            // so a round trip through this method always yields that name.
            case "electricalResistivity":
            case "electricalResistance":
                return RESISTANCE;
            case "barometricPressure":
                return BAROM_PRESSURE;
            case "solarRadiation":
                return SOLAR_RADIATION;
            case "muscleMass":
                return MUSCLE_MASS;
            case "accelerationXAxis":
                return ACCEL_X_AXIS;
            case "accelerationYAxis":
                return ACCEL_Y_AXIS;
            case "accelerationZAxis":
                return ACCEL_Z_AXIS;
            case "bloodPressure":
                return BLOOD_PRESSURE;
            case "carbonMonoxideLevel":
                return CO_LEVEL;
            case "fatMass":
                return FAT_MASS;
            case "airFlow":
                return AIR_FLOW;
            case "bodyMassIndex":
                return BMI;
            case "direction":
                return DIRECTION;
            case "generalPurposeValue":
                return GENERAL_PURPOSE;
            case "weight":
                return WEIGHT;
            case "atmosphericPressure":
                return ATMOS_PRESSURE;
            case "soilTemperature":
                return SOIL_TEMP;
            case "tankCapacity":
                return TANK_CAPACITY;
            case "moisture":
                return MOISTURE;
            case "soilHumidity":
                return SOIL_HUMIDITY;
            case "rfSignalStrength":
                return RF_SIGNAL;
            case "electricalConductivity":
                return CONDUCTANCE;
            case "targetTemperature":
                return TARGET_TEMP;
            case "seismicIntensity":
                return SEISMIC_INTENSITY;
            case "frequency":
                return FREQUENCY;
            case "basicMetabolicRate":
                return METAB_RATE;
            case "rotation":
                return ROTATION;
            case "time":
                return TIME;
            case "power":
                return POWER;
            case "volatileOrganicCompound":
                return VOC;
            case "rainRate":
                return RAIN_RATE;
            case "heartRate":
                return HEART_RATE;
            case "distance":
                return DISTANCE;
            case "temperature":
                return TEMPERATURE;
            case "humidity":
                return HUMIDITY;
            case "tideLevel":
                return TIDE_LEVEL;
            case "voltage":
                return VOLTAGE;
            case "soilReactivity":
                return SOIL_REACTIVITY;
            case "soilSalinity":
                return SOIL_SALINITY;
            case "waterTemperature":
                return WATER_TEMP;
            case "methaneDensity":
                return METHANE;
            case "dewPoint":
                return DEWPOINT;
            case "current":
                return CURRENT;
            case "luminance":
                return LUMINANCE;
            case "anglePosition":
                return ANGLE;
            case "waterPressure":
                return WATER_PRESSURE;
            case "seismicMagnitude":
                return SEISMIC_MAGNITUDE;
            case "ultraviolet":
                return ULTRAVIOLET;
            case "boneMass":
                return BONE_MASS;
            case "co2Level":
                return CO2_LEVEL;
            case "particulateMatter":
                return PARTICULATE;
            case "respiratoryRate":
                return RESPIRATORY_RATE;
            case "smokeDensity":
                return SMOKE;
            case "totalBodyWater":
                return BODY_WATER;
            case "radonConcentration":
                return RADON;
            case "loudness":
                return LOUDNESS;
            case "formaldehydeLevel":
                return FORMALDEHYDE;
            case "waterFlow":
                return WATER_FLOW;
            case "velocity":
                return VELOCITY;
            // Unknown names, e.g. "Temperature" with a capital T, fall back to GENERAL_PURPOSE.
            default:
                return GENERAL_PURPOSE;
        }
    }

    @Override
    public String getJsonString() {
        return mJsonString;
    }

    /**
     * Reads the scale array directly. An out-of-range position, e.g. 2 on TEMPERATURE's two-entry
     * array or any negative, throws ArrayIndexOutOfBoundsException, which the catch swallows, so
     * the method returns null and callers must handle null.
     */
    public SensorScale getScale(int position) {
        try {
            return mScales[position];
        } catch (Exception e) {
            // do nothing
        }
        return null;
    }

    /**
     * Does a linear search by exact JSON string in this type's own list and returns the first
     * match or null. A unit valid only for another type, e.g. "kg" on TEMPERATURE, yields null,
     * and so does a null argument, since equals(null) is false.
     */
    public SensorScale getScale(String jsonValue) {
        for(SensorScale scale : mScales) {
            if (scale.getJsonString().equals(jsonValue)) {
                return scale;
            }
        }
        return null;
    }

    /**
     * The inverse of getScale(int): it returns the scale's index in this type's array, e.g.
     * FAHRENHEIT on TEMPERATURE gives 1. A scale not in the list, or null, also gives 0, which
     * getScale(int) reads back as the first entry. The byte counter is enough because the longest
     * list here holds four scales.
     */
    public int getScaleByteCode(SensorScale scale) {
        for(byte i=0;i<mScales.length;i=(byte)(i + 1)) {
            if(mScales[i].equals(scale)) {
                return i;
            }
        }
        return 0;
    }

    public SensorScale[] getScales() {
        return mScales;
    }

    /**
     * Returns 0 for most constants, as passed to the constructor. Only types built with a string
     * resource, such as TEMPERATURE or ULTRAVIOLET, return one.
     */
    @Override
    public int getStringResourceId() {
        return mStringResourceId;
    }
}
