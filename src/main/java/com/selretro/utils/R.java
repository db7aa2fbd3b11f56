package com.selretro.utils;

/** Automatically generated file. DO NOT MODIFY */
public final class R {
    public static final class drawable {
        public static final int black_button_background=2130837517;
        public static final int titlebar_background=2130837568;
    }
    public static final class id {
        public static final int dontShowCheckbox=2131558455;
        public static final int helpWebView=2131558456;
        public static final int horizontalSeparator=2131558462;
        public static final int itemPickerList=2131558464;
        public static final int okButton=2131558454;
        public static final int outerLayout=2131558453;
        public static final int title=2131558419;
        public static final int title_bar=2131558507;
        public static final int webViewHtml=2131558502;
        public static final int webview=2131558461;
    }
    public static final class bool {
        public static final int isNook=2131099648;
    }
    public static final class layout {
        public static final int generic_intro_help_dialog=2130903049;
        public static final int help_web_view=2130903051;
        public static final int horizontalseparator=2130903052;
        public static final int item_picker_dialog=2130903054;
        public static final int item_picker_row=2130903055;
        public static final int title_bar=2130903068;
        public static final int web_view=2130903070;
        public static final int web_view_dialog=2130903071;
    }
    public static final class style {
        public static final int GWhizTextAppearance=2131230720;
        public static final int genericDialog=2131230723;
        public static final int landscapeFiller=2131230724;
        public static final int portraitHorizontal=2131230721;
        public static final int portraitVertical=2131230722;
    }
    public static final class string {
        public static final int flurryAppId=2131165184;
        public static final int imageSrcTag=2131165185;
    }
}
