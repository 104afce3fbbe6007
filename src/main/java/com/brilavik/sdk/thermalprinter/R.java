package com.brilavik.sdk.thermalprinter;

/**
 * 表示ID的类
**/

public final class R {
    public static final class drawable{
        public static int ic_launcher = 2131296257;
    }
    public static final class string{
        public static int app_name = 2132082689;
        public static int hello = 2132082690;
    }

    public static final class layout{
        public static int main = 2131689473;
    }
}
