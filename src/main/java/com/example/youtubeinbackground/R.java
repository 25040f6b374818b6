package com.example.youtubeinbackground;

/**
 * Lớp tổng hợp ID tài nguyên của ứng dụng.
 */
public final class R {
    private R(){}

    public static final class color{
        public static int black=0x7f060021;

        public static int purple_200=0x7f060054;

        public static int purple_500=0x7f060055;
        public static int purple_700=0x7f060056;
        public static int teal_200=0x7f060063;
        public static int teal_700=0x7f060064;

        public static int white=0x7f060069;

        private color(){}
    }

    /**
     * Lớp quản lý ảnh ứng dụng.
     */
    public static final class drawable {
        public static int ic_launcher_background=0x7f0800af;
        public static int ic_launcher_foreground=0x7f0800b0;

        private drawable(){}
    }

    /**
     * Lớp quản lý thư mục bitmap tương ứng cho dự án.
     */
    public static final class mipmap {
        public static int ic_launcher=0x7f0e0000;
        public static int ic_launcher_foreground=0x7f0e0001;
        public static int ic_launcher_round=0x7f0e0002;

        private mipmap(){}
    }

    /**
     * Lớp chuỗi của ứng dụng.
     */
    public static final class string{
        /**
         * Tên ứng dụng.
         */
        public static int app_name=0x7f10001c;

        private string(){}
    }

    /**
     * Lớp chủ đề của chương trình.
     */
    public static final class style{
        public static int Theme_YoutubeInBackground=0x7f110133;

        private style(){}
    }

    /**
     * Các tệp XML của chương trình.
     */
    public static final class xml{
        /**
         * Tệp backup_rules.xml của chương trình.
         */
        public static int backup_rules=0x7f130000;

        /**
         * XML của chương trình: data_extraction_rules.xml.
         */
        public static int data_extraction_rules=0x7f130001;
        /**
         * XML của chương trình: trial_authenticator.xml.
         */
        public static int trial_authenticator=0x7f130002;

        private xml(){}
    }
}
