package com.priraria.secure.helpers;

import java.awt.Toolkit;

public class UIScale
{
  // Scales relative to 96 dpi, treating anything below 120 dpi as 120 dpi
  public static int x_scale(int x)
  {
    // Example: at or below 120 dpi the factor is 1.25, so 100 becomes 125; 144 dpi gives 1.5.
    // Results are truncated.
    float multi = (Math.max(Toolkit.getDefaultToolkit().getScreenResolution(), 120) / (float)96);
    return (int)(x * multi);
  }

  public static int y_scale(int y)
  {
    // Same factor and truncation as x_scale.
    float multi = (Math.max(Toolkit.getDefaultToolkit().getScreenResolution(), 120) / (float)96);
    return (int)(y * multi);
  }
}
