/*
 * Turns an encoded zone name made of caret-separated short tokens into readable text built from
 * Android string resources. Each constant pairs a token (its value string) with a string resource
 * id. A static block registers the constants in a HashMap keyed by value string.
 * getFromValueString reads that map, and getZoneName splits its input on '^', looks up each piece
 * and appends the resolved resource texts in order. The map is filled once during class
 * initialization and only read after that.
 */
package com.telvilix.enums.igm;

import android.content.Context;

import com.telvilix.R;

import java.util.HashMap;

/**
 * Each constant carries two values: the short value string, matched exactly against one
 * caret-separated piece of an encoded zone name, and the id of the string resource displayed for
 * it. The constants are built before the static map exists, so registration cannot happen in the
 * constructor and is done in the static block instead.
 */
public enum ZoneTextToken {
    /**
     * Define your zone character values here
     *
     * When adding enums please follow this constructor:
     * ENUMVALUE(String valueString, int stringResourceId)
     */
    KEYCHAIN("key", R.string.keychain),
    TOUCHPAD("pad", R.string.touchpad),
    FRONTDOOR("frtDr", R.string.frontDoor),
    FRONTWINDOW("frtWin", R.string.frontWindow),
    BACKDOOR("bkDr", R.string.backDoor),
    BACKWINDOW("bkWin", R.string.backWindow),
    GARAGEDOOR("grgDr", R.string.garageDoor),
    GARAGEWINDOW("grgWin", R.string.garageWindow),
    MASTERBEDROOM("mstrBr", R.string.masterBedroom),
    MASTERBEDROOMWINDOW("mstrBrWin", R.string.masterBedroomWindow),
    BEDROOM("br", R.string.bedroom),
    BEDROOMWINDOW("brWin", R.string.bedroomWindow),
    GUESTROOM("gstRm", R.string.guestRoom),
    GUESTROOMWINDOW("gstRmWin", R.string.guestRoomWindow),
    CHILDSROOM("chldRm", R.string.childsRoom),
    CHILDSROOMWINDOW("chldRmWin", R.string.childsRoomWindow),
    UTILITYROOM("utRm", R.string.utilityRoom),
    LIVINGROOM("lvgRm", R.string.livingRoom),
    LIVINGROOMWINDOW("lvgRmWin", R.string.livingRoomWindow),
    KITCHEN("kt", R.string.kitchen),
    KITCHENWINDOW("ktWin", R.string.kitchenWindow),
    PORCH("prch", R.string.porch),
    PORCHWINDOW("prchWin", R.string.porchWindow),
    PATIODOOR("patDr", R.string.patioDoor),
    OFFICE("ofc", R.string.office),
    OFFICEWINDOW("ofcWin", R.string.officeWindow),
    DEN("den", R.string.den),
    DENWINDOW("denWin", R.string.denWindow),
    GARAGE("grg", R.string.garage),
    SPECIALCHIME("spclChm", R.string.specialChime),
    BASEMENT("bsmt", R.string.basement),
    BASEMENTWINDOW("bsmntWin", R.string.basementWindow),
    UPSTAIRS("upstr", R.string.upstairs),
    UPSTAIRSWINDOW("upstrWin", R.string.upstairsWindow),
    DOWNSTAIRS("dnstr", R.string.downstairs),
    DOWNSTAIRSWINDOW("dnstrWin", R.string.downstairsWindow),
    HALLWAY("hlwy", R.string.hallway),
    MEDICINECABINET("medCab", R.string.medicineCabinet),
    CLOSET("clst", R.string.closet),
    ATTIC("atc", R.string.attic),
    SYSTEMPANIC("sysPnc", R.string.systemPanic),
    MODULE("mod", R.string.module),
    PHONEMODULE("phnMod", R.string.phoneModule),
    /**
     * Single-character tokens for letters, digits, punctuation and space let a zone name spell out
     * text that no word token covers, one character per piece. For example, "A^1" resolves to the
     * capital_a text followed by the one text.
     */
    CAPITAL_A("A", R.string.capital_a),
    CAPITAL_B("B", R.string.capital_b),
    CAPITAL_C("C", R.string.capital_c),
    CAPITAL_D("D", R.string.capital_d),
    CAPITAL_E("E", R.string.capital_e),
    CAPITAL_F("F", R.string.capital_f),
    CAPITAL_G("G", R.string.capital_g),
    CAPITAL_H("H", R.string.capital_h),
    CAPITAL_I("I", R.string.capital_i),
    CAPITAL_J("J", R.string.capital_j),
    CAPITAL_K("K", R.string.capital_k),
    CAPITAL_L("L", R.string.capital_l),
    CAPITAL_M("M", R.string.capital_m),
    CAPITAL_N("N", R.string.capital_n),
    CAPITAL_O("O", R.string.capital_o),
    CAPITAL_P("P", R.string.capital_p),
    CAPITAL_Q("Q", R.string.capital_q),
    CAPITAL_R("R", R.string.capital_r),
    CAPITAL_S("S", R.string.capital_s),
    CAPITAL_T("T", R.string.capital_t),
    CAPITAL_U("U", R.string.capital_u),
    CAPITAL_V("V", R.string.capital_v),
    CAPITAL_W("W", R.string.capital_w),
    CAPITAL_X("X", R.string.capital_x),
    CAPITAL_Y("Y", R.string.capital_y),
    CAPITAL_Z("Z", R.string.capital_z),
    ZERO("0", R.string.zero),
    ONE("1", R.string.one),
    TWO("2", R.string.two),
    THREE("3", R.string.three),
    FOUR("4", R.string.four),
    FIVE("5", R.string.five),
    SIX("6", R.string.six),
    SEVEN("7", R.string.seven),
    EIGHT("8", R.string.eight),
    NINE("9", R.string.nine),
    /**
     * After Java escapes, LEFTSLASH's literal is one backslash and DOUBLEQUOTE's is one
     * double-quote character. No token holds a caret, because getZoneName consumes every caret as
     * a separator, so a caret can never reach a lookup.
     */
    RIGHTSLASH("/", R.string.rightslash),
    LEFTSLASH("\\", R.string.leftslash),
    EXCLAMATION("!", R.string.exclamation),
    AT("@", R.string.at),
    POUND("#", R.string.pound),
    DOLLAR("$", R.string.dollar),
    PERCENT("%", R.string.percent),
    AMPERSAND("&", R.string.ampersand),
    STAR("*", R.string.star),
    LEFTPAREN("(", R.string.leftparen),
    RIGHTPAREN(")", R.string.rightparen),
    DOUBLEQUOTE("\"", R.string.doublequote),
    DASH("-", R.string.dash),
    UNDERSCORE("_", R.string.underscore),
    PLUS("+", R.string.plus),
    EQUAL("=", R.string.equal),
    LEFTBRACE("{", R.string.leftbrace),
    RIGHTBRACE("}", R.string.rightbrace),
    PIPE("|", R.string.pipe),
    PERIOD(".", R.string.period),
    LESSTHAN("<", R.string.lessthan),
    GREATERTHAN(">", R.string.greaterthan),
    QUESTION("?", R.string.question),
    /**
     * getZoneName inserts nothing between resolved pieces, so word tokens run together unless the
     * encoded string places this token between them. For example, "frtDr^ ^1st" yields the
     * frontDoor text, then the space text, then the onest text.
     */
    SPACE(" ", R.string.space),
    /**
     * Lookup is case-sensitive, so "a" resolves to LOWER_A while "A" resolves to CAPITAL_A, and
     * the two are separate map keys.
     */
    LOWER_A("a", R.string.lower_a),
    LOWER_B("b", R.string.lower_b),
    LOWER_C("c", R.string.lower_c),
    LOWER_D("d", R.string.lower_d),
    LOWER_E("e", R.string.lower_e),
    LOWER_F("f", R.string.lower_f),
    LOWER_G("g", R.string.lower_g),
    LOWER_H("h", R.string.lower_h),
    LOWER_I("i", R.string.lower_i),
    LOWER_J("j", R.string.lower_j),
    LOWER_K("k", R.string.lower_k),
    LOWER_L("l", R.string.lower_l),
    LOWER_M("m", R.string.lower_m),
    LOWER_N("n", R.string.lower_n),
    LOWER_O("o", R.string.lower_o),
    LOWER_P("p", R.string.lower_p),
    LOWER_Q("q", R.string.lower_q),
    LOWER_R("r", R.string.lower_r),
    LOWER_S("s", R.string.lower_s),
    LOWER_T("t", R.string.lower_t),
    LOWER_U("u", R.string.lower_u),
    LOWER_V("v", R.string.lower_v),
    LOWER_W("w", R.string.lower_w),
    LOWER_X("x", R.string.lower_x),
    LOWER_Y("y", R.string.lower_y),
    LOWER_Z("z", R.string.lower_z),
    /**
     * These word tokens continue the room and device vocabulary after the single characters. Where
     * a constant sits in this list has no effect on the lookups shown here, which go only through
     * the value-string map.
     */
    DININGROOM("dngRm", R.string.diningRoom),
    FAMILYROOM("famRm", R.string.familyRoom),
    LAUNDRY("lndry", R.string.laundry),
    SLIDINGDOOR("sldDr", R.string.slidingDoor),
    PATIO("pat", R.string.patio),
    POOL("pool", R.string.pool),
    WINDOW("win", R.string.window),
    DOOR("dr", R.string.door),
    BABY("baby", R.string.baby),
    TOYROOM("tyRm", R.string.toyRoom),
    ROOM("rm", R.string.room),
    BOYS("boys", R.string.boys),
    GIRLS("grls", R.string.girls),
    FIRE("fire", R.string.fire),
    SUNROOM("sunRm", R.string.sunRoom),
    BATHROOM("bathrm", R.string.bathroom),
    SIDEDOOR("sdDr", R.string.sideDoor),
    PENDANT("pndt", R.string.pendant),
    OUTSIDE("outsd", R.string.outside),
    DRIVEWAY("drvwy", R.string.driveway),
    SHOP("shop", R.string.shop),
    MUDROOM("mudRm", R.string.mudRoom),
    NURSERY("nrsry", R.string.nursery),
    LIBRARY("lib", R.string.library),
    SHED("shed", R.string.shed),
    YARD("yard", R.string.yard),
    GUN("gun", R.string.gun),
    HALL("hall", R.string.hall),
    INSIDE("insd", R.string.inside),
    ENTRY("entry", R.string.entry),
    KEYFOB("fob", R.string.keyfob),
    DELAYDOOR("dlyDr", R.string.delayDoor),
    CARBONMONOXIDE("co", R.string.carbonMonoxide),
    MOTIONDETECTOR("motnDet", R.string.motionDetector),
    SMOKEDETECTOR("smokeDet", R.string.smokeDetector),
    GLASSBREAK("glass", R.string.glassBreak),
    WATERSENSOR("wtr", R.string.waterSensor),
    FREEZESENSOR("frz", R.string.freezeSensor),
    MEDICAL("mdcl", R.string.medical),
    DETECTOR("dtctr", R.string.detector),
    SMOKE("smoke", R.string.smoke),
    SENSOR("snsr", R.string.sensor),
    ALARM("alrm", R.string.alarm),
    EMERGENCY("emerg", R.string.emergency),
    PANIC("pnc", R.string.panic),
    MOTION("motn", R.string.motion),
    ALERT("alrt", R.string.alert),
    POLICE("pol", R.string.police),
    SILENTPOLICE("slntPol", R.string.silentPolice),
    TRANSMITTER("xmtr", R.string.transmitter),
    MAIN("main", R.string.main),
    MASTER("mstr", R.string.master),
    NORTH("north", R.string.north),
    SOUTH("south", R.string.south),
    EAST("east", R.string.east),
    WEST("west", R.string.west),
    FRONT("frnt", R.string.front),
    BACK("back", R.string.back),
    REAR("rear", R.string.rear),
    SIDE("side", R.string.side),
    FIRST("frst", R.string.first),
    /**
     * ONEST and TWOND use digit-prefixed value strings, while FIRST and SECOND use letter
     * abbreviations. As a result, "1st" and "frst" are separate keys that resolve to different
     * resources.
     */
    ONEST("1st", R.string.onest),
    SECOND("scnd", R.string.second),
    TWOND("2nd", R.string.twond),
    THIRD("3rd", R.string.third),
    FOURTH("4th", R.string.fourth),
    FLOOR("flr", R.string.floor),
    /**
     * "1stFlr" is a single key resolved by one lookup. "1st^flr" is two pieces, which resolve to
     * the onest text followed by the floor text.
     */
    FIRSTFLOOR("1stFlr", R.string.firstFloor),
    SECONDFLOOR("2ndFlr", R.string.secondFloor),
    /**
     * When adding a constant, also add its put line in the static block. Without it,
     * getFromValueString returns null for the new value string and getZoneName silently drops that
     * piece.
     */
    THIRDFLOOR("3rdFlr", R.string.thirdFloor);

    // Used for mapping lookups
    private String mValueString;
    /**
     * Both fields are assigned only in the constructor and are read only through the two getters
     * below.
     */
    private int mStringResourceId;

    // Less expensive than myEnum.values()
    private final static HashMap<String, ZoneTextToken> sValueMap = new HashMap<>();

    /**
     * Constructor for a ZoneTextToken
     *
     * @param valueString string representation
     * @param stringResourceId id to android string resource
     */
    ZoneTextToken(String valueString, int stringResourceId) {
        // The value string is not checked for uniqueness here. If two constants shared one, both
        // would still be built, but the later put in the static block would replace the earlier in
        // the map, so only one could be found by lookup.
        this.mValueString = valueString;
        this.mStringResourceId = stringResourceId;
    }


    /**
     * @return string resource id representing that zone token
     */
    public int getStringResourceId() {
        // getZoneName passes this id to Context.getString, so the displayed text comes from
        // whichever resource set the context currently selects, for example the one for its
        // locale.
        return mStringResourceId;
    }


    /**
     * @return Value string representation that can be used in string over the wire
     */
    public String getValueString() {
        // This string is the map key. Each caret-separated piece must equal it exactly, with no
        // trimming or case folding, to resolve.
        return mValueString;
    }


    /**
     * Looks up a token by its value string rather than its enum name
     *
     * @param valueString the value string of the token
     * @return ZoneTextToken enum, or null if none matches
     */
    public static ZoneTextToken getFromValueString(String valueString) {
        // Returns null when nothing matches. That covers an unknown token, an empty string (no
        // constant has an empty value string) and a null argument, since HashMap accepts a null
        // key and none is stored. The map is fully populated by the time any caller can reach this
        // method, because class initialization completes first.
        return sValueMap.get(valueString);
    }


    /**
     * Returns full zone name string based on zone text token
     *
     * @param context Current context
     * @param valueString the value string to change
     * @return full zone text string
     */
    public static String getZoneName(Context context, String valueString) {
        // Collects resolved texts in input order, with no separators added between them.
        StringBuilder zoneName = new StringBuilder();

        // String.split takes a regular expression, in which a bare ^ is a start anchor, so it is
        // escaped to split on a literal caret. Trailing empty pieces are dropped. A leading caret
        // or two carets in a row produce empty pieces, which match no token and are skipped. An
        // empty input gives one empty piece and so an empty result. A null input throws
        // NullPointerException here.
        String[] zoneNameArray = valueString.split("\\^");
        // Trace for "bkDr^ ^2nd^xyz": the pieces are "bkDr", " ", "2nd" and "xyz". The first three
        // append the backDoor, space and twond texts. "xyz" has no token and adds nothing.
        for(String token : zoneNameArray) {
            ZoneTextToken zoneToken = ZoneTextToken.getFromValueString(token);
            // Unmatched pieces are skipped rather than raising an error, so input with no known
            // token at all returns an empty string.
            if(zoneToken != null) {
                // Each matched piece is resolved through the supplied Context at call time, so the
                // same encoded string can produce different text under different resource
                // configurations.
                zoneName.append(context.getString(zoneToken.getStringResourceId()));
            }
        }

        // The result has the combined length of the resolved texts alone, since no delimiters are
        // added.
        return zoneName.toString();
    }


    /**
     * Creates a hash map of constants so the lookup doesnt need to call
     * the values method of the enum
     */
    static {
        // This block runs after all constants and sValueMap have been initialized. An enum
        // constructor may not reference a non-constant static field such as sValueMap, which is
        // why the constants are registered here. Each put keys a constant by its value string, and
        // a repeated key would leave only the later constant reachable.
        sValueMap.put(KEYCHAIN.getValueString(), KEYCHAIN);
        sValueMap.put(TOUCHPAD.getValueString(), TOUCHPAD);
        sValueMap.put(FRONTDOOR.getValueString(), FRONTDOOR);
        sValueMap.put(FRONTWINDOW.getValueString(), FRONTWINDOW);
        sValueMap.put(BACKDOOR.getValueString(), BACKDOOR);
        sValueMap.put(BACKWINDOW.getValueString(), BACKWINDOW);
        sValueMap.put(GARAGEDOOR.getValueString(), GARAGEDOOR);
        sValueMap.put(GARAGEWINDOW.getValueString(), GARAGEWINDOW);
        sValueMap.put(MASTERBEDROOM.getValueString(), MASTERBEDROOM);
        sValueMap.put(MASTERBEDROOMWINDOW.getValueString(), MASTERBEDROOMWINDOW);
        sValueMap.put(BEDROOM.getValueString(), BEDROOM);
        sValueMap.put(BEDROOMWINDOW.getValueString(), BEDROOMWINDOW);
        sValueMap.put(GUESTROOM.getValueString(), GUESTROOM);
        sValueMap.put(GUESTROOMWINDOW.getValueString(), GUESTROOMWINDOW);
        sValueMap.put(CHILDSROOM.getValueString(), CHILDSROOM);
        sValueMap.put(CHILDSROOMWINDOW.getValueString(), CHILDSROOMWINDOW);
        sValueMap.put(UTILITYROOM.getValueString(), UTILITYROOM);
        sValueMap.put(LIVINGROOM.getValueString(), LIVINGROOM);
        sValueMap.put(LIVINGROOMWINDOW.getValueString(), LIVINGROOMWINDOW);
        sValueMap.put(KITCHEN.getValueString(), KITCHEN);
        sValueMap.put(KITCHENWINDOW.getValueString(), KITCHENWINDOW);
        sValueMap.put(PORCH.getValueString(), PORCH);
        sValueMap.put(PORCHWINDOW.getValueString(), PORCHWINDOW);
        sValueMap.put(PATIODOOR.getValueString(), PATIODOOR);
        sValueMap.put(OFFICE.getValueString(), OFFICE);
        sValueMap.put(OFFICEWINDOW.getValueString(), OFFICEWINDOW);
        sValueMap.put(DEN.getValueString(), DEN);
        sValueMap.put(DENWINDOW.getValueString(), DENWINDOW);
        sValueMap.put(GARAGE.getValueString(), GARAGE);
        sValueMap.put(SPECIALCHIME.getValueString(), SPECIALCHIME);
        sValueMap.put(BASEMENT.getValueString(), BASEMENT);
        sValueMap.put(BASEMENTWINDOW.getValueString(), BASEMENTWINDOW);
        sValueMap.put(UPSTAIRS.getValueString(), UPSTAIRS);
        sValueMap.put(UPSTAIRSWINDOW.getValueString(), UPSTAIRSWINDOW);
        sValueMap.put(DOWNSTAIRS.getValueString(), DOWNSTAIRS);
        sValueMap.put(DOWNSTAIRSWINDOW.getValueString(), DOWNSTAIRSWINDOW);
        sValueMap.put(HALLWAY.getValueString(), HALLWAY);
        sValueMap.put(MEDICINECABINET.getValueString(), MEDICINECABINET);
        sValueMap.put(CLOSET.getValueString(), CLOSET);
        sValueMap.put(ATTIC.getValueString(), ATTIC);
        sValueMap.put(SYSTEMPANIC.getValueString(), SYSTEMPANIC);
        sValueMap.put(MODULE.getValueString(), MODULE);
        sValueMap.put(PHONEMODULE.getValueString(), PHONEMODULE);
        // Uppercase single-character keys are registered here. They stay distinct from the
        // lowercase ones below because HashMap compares strings case-sensitively.
        sValueMap.put(CAPITAL_A.getValueString(), CAPITAL_A);
        sValueMap.put(CAPITAL_B.getValueString(), CAPITAL_B);
        sValueMap.put(CAPITAL_C.getValueString(), CAPITAL_C);
        sValueMap.put(CAPITAL_D.getValueString(), CAPITAL_D);
        sValueMap.put(CAPITAL_E.getValueString(), CAPITAL_E);
        sValueMap.put(CAPITAL_F.getValueString(), CAPITAL_F);
        sValueMap.put(CAPITAL_G.getValueString(), CAPITAL_G);
        sValueMap.put(CAPITAL_H.getValueString(), CAPITAL_H);
        sValueMap.put(CAPITAL_I.getValueString(), CAPITAL_I);
        sValueMap.put(CAPITAL_J.getValueString(), CAPITAL_J);
        sValueMap.put(CAPITAL_K.getValueString(), CAPITAL_K);
        sValueMap.put(CAPITAL_L.getValueString(), CAPITAL_L);
        sValueMap.put(CAPITAL_M.getValueString(), CAPITAL_M);
        sValueMap.put(CAPITAL_N.getValueString(), CAPITAL_N);
        sValueMap.put(CAPITAL_O.getValueString(), CAPITAL_O);
        sValueMap.put(CAPITAL_P.getValueString(), CAPITAL_P);
        sValueMap.put(CAPITAL_Q.getValueString(), CAPITAL_Q);
        sValueMap.put(CAPITAL_R.getValueString(), CAPITAL_R);
        sValueMap.put(CAPITAL_S.getValueString(), CAPITAL_S);
        sValueMap.put(CAPITAL_T.getValueString(), CAPITAL_T);
        sValueMap.put(CAPITAL_U.getValueString(), CAPITAL_U);
        sValueMap.put(CAPITAL_V.getValueString(), CAPITAL_V);
        sValueMap.put(CAPITAL_W.getValueString(), CAPITAL_W);
        sValueMap.put(CAPITAL_X.getValueString(), CAPITAL_X);
        sValueMap.put(CAPITAL_Y.getValueString(), CAPITAL_Y);
        sValueMap.put(CAPITAL_Z.getValueString(), CAPITAL_Z);
        // Digit tokens are single characters, distinct from the multi-character "1st", "2nd",
        // "3rd" and "4th" keys. "1st" therefore resolves to ONEST, while "1^st" resolves to ONE,
        // then LOWER_S, then LOWER_T.
        sValueMap.put(ZERO.getValueString(), ZERO);
        sValueMap.put(ONE.getValueString(), ONE);
        sValueMap.put(TWO.getValueString(), TWO);
        sValueMap.put(THREE.getValueString(), THREE);
        sValueMap.put(FOUR.getValueString(), FOUR);
        sValueMap.put(FIVE.getValueString(), FIVE);
        sValueMap.put(SIX.getValueString(), SIX);
        sValueMap.put(SEVEN.getValueString(), SEVEN);
        sValueMap.put(EIGHT.getValueString(), EIGHT);
        sValueMap.put(NINE.getValueString(), NINE);
        // The keys for symbols and the space are stored as raw characters. An incoming piece must
        // be exactly that one character, so " " matches SPACE but "  " (two spaces) matches
        // nothing.
        sValueMap.put(RIGHTSLASH.getValueString(), RIGHTSLASH);
        sValueMap.put(LEFTSLASH.getValueString(), LEFTSLASH);
        sValueMap.put(EXCLAMATION.getValueString(), EXCLAMATION);
        sValueMap.put(AT.getValueString(), AT);
        sValueMap.put(POUND.getValueString(), POUND);
        sValueMap.put(DOLLAR.getValueString(), DOLLAR);
        sValueMap.put(PERCENT.getValueString(), PERCENT);
        sValueMap.put(AMPERSAND.getValueString(), AMPERSAND);
        sValueMap.put(STAR.getValueString(), STAR);
        sValueMap.put(LEFTPAREN.getValueString(), LEFTPAREN);
        sValueMap.put(RIGHTPAREN.getValueString(), RIGHTPAREN);
        sValueMap.put(DOUBLEQUOTE.getValueString(), DOUBLEQUOTE);
        sValueMap.put(DASH.getValueString(), DASH);
        sValueMap.put(UNDERSCORE.getValueString(), UNDERSCORE);
        sValueMap.put(PLUS.getValueString(), PLUS);
        sValueMap.put(EQUAL.getValueString(), EQUAL);
        sValueMap.put(LEFTBRACE.getValueString(), LEFTBRACE);
        sValueMap.put(RIGHTBRACE.getValueString(), RIGHTBRACE);
        sValueMap.put(PIPE.getValueString(), PIPE);
        sValueMap.put(PERIOD.getValueString(), PERIOD);
        sValueMap.put(LESSTHAN.getValueString(), LESSTHAN);
        sValueMap.put(GREATERTHAN.getValueString(), GREATERTHAN);
        sValueMap.put(QUESTION.getValueString(), QUESTION);
        sValueMap.put(SPACE.getValueString(), SPACE);
        // Lowercase letter keys are single characters and never collide with the longer word
        // tokens. For example, "b" resolves to LOWER_B and "br" to BEDROOM.
        sValueMap.put(LOWER_A.getValueString(), LOWER_A);
        sValueMap.put(LOWER_B.getValueString(), LOWER_B);
        sValueMap.put(LOWER_C.getValueString(), LOWER_C);
        sValueMap.put(LOWER_D.getValueString(), LOWER_D);
        sValueMap.put(LOWER_E.getValueString(), LOWER_E);
        sValueMap.put(LOWER_F.getValueString(), LOWER_F);
        sValueMap.put(LOWER_G.getValueString(), LOWER_G);
        sValueMap.put(LOWER_H.getValueString(), LOWER_H);
        sValueMap.put(LOWER_I.getValueString(), LOWER_I);
        sValueMap.put(LOWER_J.getValueString(), LOWER_J);
        sValueMap.put(LOWER_K.getValueString(), LOWER_K);
        sValueMap.put(LOWER_L.getValueString(), LOWER_L);
        sValueMap.put(LOWER_M.getValueString(), LOWER_M);
        sValueMap.put(LOWER_N.getValueString(), LOWER_N);
        sValueMap.put(LOWER_O.getValueString(), LOWER_O);
        sValueMap.put(LOWER_P.getValueString(), LOWER_P);
        sValueMap.put(LOWER_Q.getValueString(), LOWER_Q);
        sValueMap.put(LOWER_R.getValueString(), LOWER_R);
        sValueMap.put(LOWER_S.getValueString(), LOWER_S);
        sValueMap.put(LOWER_T.getValueString(), LOWER_T);
        sValueMap.put(LOWER_U.getValueString(), LOWER_U);
        sValueMap.put(LOWER_V.getValueString(), LOWER_V);
        sValueMap.put(LOWER_W.getValueString(), LOWER_W);
        sValueMap.put(LOWER_X.getValueString(), LOWER_X);
        sValueMap.put(LOWER_Y.getValueString(), LOWER_Y);
        sValueMap.put(LOWER_Z.getValueString(), LOWER_Z);
        // The put order here has no effect on lookup, because each key is stored separately. Order
        // matters only if two constants share a value string, in which case the later put wins.
        sValueMap.put(DININGROOM.getValueString(), DININGROOM);
        sValueMap.put(FAMILYROOM.getValueString(), FAMILYROOM);
        sValueMap.put(LAUNDRY.getValueString(), LAUNDRY);
        sValueMap.put(SLIDINGDOOR.getValueString(), SLIDINGDOOR);
        sValueMap.put(PATIO.getValueString(), PATIO);
        sValueMap.put(POOL.getValueString(), POOL);
        sValueMap.put(WINDOW.getValueString(), WINDOW);
        sValueMap.put(DOOR.getValueString(), DOOR);
        sValueMap.put(BABY.getValueString(), BABY);
        sValueMap.put(TOYROOM.getValueString(), TOYROOM);
        sValueMap.put(ROOM.getValueString(), ROOM);
        sValueMap.put(BOYS.getValueString(), BOYS);
        sValueMap.put(GIRLS.getValueString(), GIRLS);
        sValueMap.put(FIRE.getValueString(), FIRE);
        sValueMap.put(SUNROOM.getValueString(), SUNROOM);
        sValueMap.put(BATHROOM.getValueString(), BATHROOM);
        sValueMap.put(SIDEDOOR.getValueString(), SIDEDOOR);
        sValueMap.put(PENDANT.getValueString(), PENDANT);
        sValueMap.put(OUTSIDE.getValueString(), OUTSIDE);
        sValueMap.put(DRIVEWAY.getValueString(), DRIVEWAY);
        sValueMap.put(SHOP.getValueString(), SHOP);
        sValueMap.put(MUDROOM.getValueString(), MUDROOM);
        sValueMap.put(NURSERY.getValueString(), NURSERY);
        sValueMap.put(LIBRARY.getValueString(), LIBRARY);
        sValueMap.put(SHED.getValueString(), SHED);
        sValueMap.put(YARD.getValueString(), YARD);
        sValueMap.put(GUN.getValueString(), GUN);
        sValueMap.put(HALL.getValueString(), HALL);
        sValueMap.put(INSIDE.getValueString(), INSIDE);
        sValueMap.put(ENTRY.getValueString(), ENTRY);
        sValueMap.put(KEYFOB.getValueString(), KEYFOB);
        sValueMap.put(DELAYDOOR.getValueString(), DELAYDOOR);
        sValueMap.put(CARBONMONOXIDE.getValueString(), CARBONMONOXIDE);
        sValueMap.put(MOTIONDETECTOR.getValueString(), MOTIONDETECTOR);
        sValueMap.put(SMOKEDETECTOR.getValueString(), SMOKEDETECTOR);
        sValueMap.put(GLASSBREAK.getValueString(), GLASSBREAK);
        sValueMap.put(WATERSENSOR.getValueString(), WATERSENSOR);
        sValueMap.put(FREEZESENSOR.getValueString(), FREEZESENSOR);
        sValueMap.put(MEDICAL.getValueString(), MEDICAL);
        sValueMap.put(DETECTOR.getValueString(), DETECTOR);
        sValueMap.put(SMOKE.getValueString(), SMOKE);
        sValueMap.put(SENSOR.getValueString(), SENSOR);
        sValueMap.put(ALARM.getValueString(), ALARM);
        sValueMap.put(EMERGENCY.getValueString(), EMERGENCY);
        sValueMap.put(PANIC.getValueString(), PANIC);
        sValueMap.put(MOTION.getValueString(), MOTION);
        sValueMap.put(ALERT.getValueString(), ALERT);
        sValueMap.put(POLICE.getValueString(), POLICE);
        sValueMap.put(SILENTPOLICE.getValueString(), SILENTPOLICE);
        sValueMap.put(TRANSMITTER.getValueString(), TRANSMITTER);
        sValueMap.put(MAIN.getValueString(), MAIN);
        sValueMap.put(MASTER.getValueString(), MASTER);
        sValueMap.put(NORTH.getValueString(), NORTH);
        sValueMap.put(SOUTH.getValueString(), SOUTH);
        sValueMap.put(EAST.getValueString(), EAST);
        sValueMap.put(WEST.getValueString(), WEST);
        sValueMap.put(FRONT.getValueString(), FRONT);
        sValueMap.put(BACK.getValueString(), BACK);
        sValueMap.put(REAR.getValueString(), REAR);
        sValueMap.put(SIDE.getValueString(), SIDE);
        sValueMap.put(FIRST.getValueString(), FIRST);
        sValueMap.put(ONEST.getValueString(), ONEST);
        sValueMap.put(SECOND.getValueString(), SECOND);
        sValueMap.put(TWOND.getValueString(), TWOND);
        sValueMap.put(THIRD.getValueString(), THIRD);
        sValueMap.put(FOURTH.getValueString(), FOURTH);
        sValueMap.put(FLOOR.getValueString(), FLOOR);
        sValueMap.put(FIRSTFLOOR.getValueString(), FIRSTFLOOR);
        sValueMap.put(SECONDFLOOR.getValueString(), SECONDFLOOR);
        // This is the last registration. Once the block ends, class initialization finishes and
        // the map is only read, through getFromValueString.
        sValueMap.put(THIRDFLOOR.getValueString(), THIRDFLOOR);

    }

}
