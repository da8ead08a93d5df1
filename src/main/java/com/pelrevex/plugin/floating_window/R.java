package com.pelrevex.plugin.floating_window;

public final class R {
  private R() {
  }

  public static final class drawable {
    

    
      public static int color_white_6 = 2131165274;

    
      public static int gray_black_6 = 2131165368;

    
    private drawable() {
    }
  }

  public static final class id {
    

    
      public static int gloual_dialog_message = 2131230987;

    
      public static int gloual_dialog_ok_but = 2131230988;

    
      public static int line1 = 2131231026;

    
      public static int tv_close = 2131231217;

    
      public static int tv_content = 2131231218;

    
    private id() {
    }
  }

  public static final class layout {
    

    
      public static int gloual_dialog_one = 2131427399;

    
      public static int remoteview = 2131427437;

    
    private layout() {
    }
  }

  public static final class mipmap {
    

    
      public static int remote_close = 2131558413;

    
      public static int remote_logo = 2131558414;

    
    private mipmap() {
    }
  }
}
