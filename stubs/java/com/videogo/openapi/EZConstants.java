// Stand-in for the EZVIZ open SDK's EZConstants, written for this app (not the SDK itself).
// Only the nested enums the app uses.
package com.videogo.openapi;

public final class EZConstants {
    private EZConstants() {
    }

    /** Talkback support of a camera; the app stores getCapability() (1 = full duplex, 3 = half duplex). */
    public enum EZTalkbackCapability {
        EZTalkbackNoSupport(0),
        EZTalkbackFullDuplex(1),
        EZTalkbackHalfDuplex(3);

        private final int mCapability;

        EZTalkbackCapability(int capability) {
            mCapability = capability;
        }

        public int getCapability() {
            return mCapability;
        }
    }

    public enum EZPTZCommand {
        EZPTZCommandUp,
        EZPTZCommandDown,
        EZPTZCommandLeft,
        EZPTZCommandRight
    }

    public enum EZPTZAction {
        EZPTZActionSTART,
        EZPTZActionSTOP
    }

    /** Progress reports of a Wi-Fi configuration, in the order the stand-in sends them. */
    public enum EZWifiConfigStatus {
        DEVICE_WIFI_CONNECTING,
        DEVICE_WIFI_CONNECTED,
        DEVICE_PLATFORM_REGISTED
    }

    /** Stream quality; getVideoLevel() is the number the app stores (0 = lowest). */
    public enum EZVideoLevel {
        VIDEO_LEVEL_LOW(0),
        VIDEO_LEVEL_BALANCED(1),
        VIDEO_LEVEL_HIGH(2),
        VIDEO_LEVEL_SUPER(3);

        private final int mLevel;

        EZVideoLevel(int level) {
            mLevel = level;
        }

        public int getVideoLevel() {
            return mLevel;
        }

        public static EZVideoLevel fromLevel(int level) {
            for (EZVideoLevel v : values()) {
                if (v.mLevel == level) {
                    return v;
                }
            }
            return VIDEO_LEVEL_BALANCED;
        }
    }
}
