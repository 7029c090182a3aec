package si.privinex.trainerpower;

public final class R {
    private R() {}
    public static final class animator {
        public static int launch_flicker=0x7f010000;
        private animator() {}
    }
    public static final class drawable {
        public static int launch_mark=0x7f050007;
        public static int launch_splash=0x7f050008;
        public static int launch_window=0x7f050009;
        public static int update_mark=0x7f050016;
        private drawable() {}
    }
    public static final class mipmap {
        public static int icon=0x7f090000;
        private mipmap() {}
    }
    public static final class string {
        public static int app_name=0x7f0a0000;
        public static int private_version=0x7f0a0008;
        private string() {}
    }
    public static final class style {
        public static int TrainerPower=0x7f0b0005;
        private style() {}
    }
    public static final class xml {
        public static int file_paths=0x7f0d0000;
        public static int network_security_config=0x7f0d0001;
        private xml() {}
    }
}
