package org.lorriro.personal;

/**
 * Числовые идентификаторы ресурсов приложения.
 */
public final class R {
    private R() {}

    public static final class mipmap {
        public static int ic_launcher = 0x7f010000;
        private mipmap() {}
    }

    public static final class xml {
        public static int network_security_config = 0x7f020000;
        private xml() {}
    }
}
