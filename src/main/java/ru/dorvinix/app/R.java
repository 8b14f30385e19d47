package ru.dorvinix.app;

public final class R {
    private R() {}

    public static final class drawable {
        public static int app_icon = 0x7f050000;
        public static int lock_brand = 0x7f050023;
        public static int ic_tab_account = 0x7f05001d;
        public static int ic_tab_pets = 0x7f050022;
        public static int ic_tab_dogs = 0x7f05001f;
        public static int ic_tab_kennel = 0x7f050020;
        public static int ic_tab_chat = 0x7f05001e;
        public static int ic_tab_map = 0x7f050021;
        public static int ic_paw = 0x7f05001c;
        private drawable() {}
    }

    public static final class xml {
        public static int data_extraction_rules = 0x7f0c0000;
        private xml() {}
    }
}
