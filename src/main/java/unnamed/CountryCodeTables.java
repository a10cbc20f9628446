/*
 * Builds two fixed lookup tables once, at class initialization, by parsing inline strings: a set
 * of numeric code strings and a map from two-letter keys to numeric code strings. Both are exposed
 * as unmodifiable views over insertion-ordered collections, so iteration follows the order written
 * in the source strings and callers cannot change them.
 */
package unnamed;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public abstract class CountryCodeTables {
    public static final Set NUMERIC_CODES;
    public static final Map ALPHA2_TO_NUMERIC;

    static {
        Set<String> createSetBuilder = new LinkedHashSet();
        // The unmodifiable view is taken before the loop fills the set; a view reads through to
        // its backing set, so it still sees every code added below.
        Set unmodifiableSet = Collections.unmodifiableSet(createSetBuilder);
        // Codes stay Strings, so lookups must use the string form, such as "203", not an Integer;
        // a repeated code would be kept only once by the set.
        for (String code : "1,3,4,5,6,7,9,10,11,12,13,14,15,16,17,18,20,21,22,24,27,29,31,32,33,34,35,36,37,38,40,41,43,45,46,47,48,49,50,51,52,53,54,56,60,61,62,63,64,65,66,69,70,71,72,74,75,76,77,78,79,80,82,84,86,88,89,90,91,94,95,96,97,98,99,100,103,104,105,106,107,108,109,110,111,112,114,116,117,118,120,122,123,124,125,126,129,130,131,132,133,135,136,137,138,140,141,142,143,144,145,146,147,148,149,150,152,153,157,158,159,160,161,162,163,165,166,167,168,169,170,171,172,173,174,175,176,177,179,180,181,182,185,187,188,189,190,191,192,195,197,199,201,202,203,204,205,206,207,209,211,212,213,214,215,216,217,219,221,222,223,224,225,227,230,232,233,234,235,236,237,238,239,240,241,242,245,246,247,248,249,250,251,252,253,254,256,257,259,260,262,263,265,266,269,270,272,273,274,275,276,277,278,279,280,281,282,283,284,285,286,287,288,289,291,292,293,294,295,296,297,298,299,301,302,303,304,305,306,308,309,312,315,318,321,324,327,330,333,336,339,342,344,345,348,354,363,369,370,372,375,376,378,379,381,382,384,386,387,390,391,400,401,402,404,406,408,409,410,411,412,414,416,420,422,424,428,430,432,434,436,438,440,442,444,446,450,452,453,454,456,458,460,462,464,466,468,470,474,478,480,482,483,489,490,492,497,499,501,502,503,504,505,506,507,508,509,510,511,512,513,514,515,516,517,518,519,520,521,522".split(",")) {
            createSetBuilder.add(code);
        }
        NUMERIC_CODES = unmodifiableSet;
        AbstractMap map = new LinkedHashMap();
        Map unmodifiableMap = Collections.unmodifiableMap(map);
        for (String entry : "AD=203;AE=391;AF=3;AG=94;AI=12;AL=7;AM=14;AO=401;AR=100;AT=206;AW=91;AX=5;AZ=18;BA=501;BB=62;BD=305;BE=209;BF=480;BG=212;BH=304;BI=404;BJ=416;BM=64;BN=345;BO=104;BS=60;BT=306;BW=402;BY=27;BZ=66;CC=38;CD=414;CF=408;CG=412;CH=287;CI=428;CM=406;CU=70;CV=409;CW=517;CX=35;CY=215;CZ=503;DE=230;DJ=382;DK=221;DM=95;DO=72;DZ=400;EE=52;EG=478;EH=302;ER=51;ET=53;FI=224;FK=141;FM=173;FO=222;GA=420;GD=77;GE=75;GF=63;GG=106;GH=424;GI=233;GL=237;GM=422;GN=107;GP=79;GT=76;GU=103;GW=109;GY=129;HK=321;HM=111;HN=80;HR=497;HT=78;HU=239;ID=327;IE=245;IL=336;IM=114;IO=33;IQ=333;IR=330;IS=242;JE=122;JM=82;JO=342;KE=430;KG=135;KH=312;KM=411;KN=249;KP=344;KR=137;KW=348;KY=69;KZ=130;LA=143;LB=354;LC=97;LI=251;LK=315;LR=434;LS=432;LT=146;LU=254;LV=145;LY=436;MA=446;MC=260;MD=179;ME=514;MG=438;MH=168;MK=502;ML=442;MM=309;MN=363;MO=152;MP=166;MQ=84;MR=444;MS=96;MT=257;MV=159;MW=440;MZ=181;NA=464;NE=187;NG=450;NI=86;NL=263;NO=266;NP=369;NR=157;NU=188;OM=370;PA=88;PE=136;PG=163;PH=375;PK=372;PL=269;PM=277;PS=510;PW=22;PY=132;QA=376;RO=275;RS=296;RW=454;SA=378;SC=379;SD=466;SE=284;SG=381;SI=499;SK=504;SL=458;SM=278;SN=456;SO=232;SR=140;SS=521;ST=219;SV=74;SX=518;SY=384;SZ=468;TC=89;TD=410;TG=483;TH=387;TJ=262;TK=270;TL=511;TM=280;TN=474;TO=160;TR=390;TT=90;TV=282;TZ=470;UA=288;UG=286;UM=20;UY=144;UZ=292;VA=295;VC=98;VG=65;VI=285;VN=293;VU=158;WF=298;WS=190;XI=265;XK=522;YE=492;YT=169;ZM=482;ZW=452".split(";")) {
            // The limit of 2 splits at the first "=" only, so "AD=203" gives key "AD" and value
            // "203"; an entry without "=" would leave split[1] missing and make class
            // initialization fail with an exception.
            String[] split = entry.split("=", 2);
            // A repeated key would overwrite the earlier value but keep its first position in the
            // map.
            map.put(split[0], split[1]);
        }
        ALPHA2_TO_NUMERIC = unmodifiableMap;
    }
}
