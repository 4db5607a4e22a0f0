package net.peldavio.ivrit;

public final class R {

    private R() {}

    public static final class drawable {
        private drawable() {}
        public static int ivrit_icon = 0x7f050006;
    }

    public static final class xml {
        private xml() {}
        public static int ivrit_debug_network = 0x7f0c0001;
        public static int ivrit_data_rules    = 0x7f0c0000;
    }

    public static final class style {
        private style() {}
        public static int Theme_Ivrit = 0x7f0a0009;
    }
}
