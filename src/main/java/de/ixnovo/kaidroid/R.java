package de.ixnovo.kaidroid;

public final class R {

    private R() {
    }

    public static final class layout {
        public static int activity_camera_scanner = 2131427358;
        public static int custom_barcode_scanner = 2131427370;

        private layout() {
        }
    }

    public static final class string {
        public static int turn_off_flashlight = 2131755256;
        public static int turn_on_flashlight = 2131755257;

        private string() {
        }
    }

    public static final class id {
        public static int switch_flashlight = 2131231275;
        public static int zxing_barcode_scanner = 2131231406;
        public static int zxing_barcode_surface = 2131231407;
        public static int zxing_status_view = 2131231416;
        public static int zxing_viewfinder_view = 2131231417;

        private id() {
        }
    }
}
