package de.quavatra.realtime.app.drawable;

import android.content.Context;
import android.graphics.Color;

import de.quavatra.realtime.app.R;

/**
 * Example of the weighted brightness test: white gives
 * sqrt((255·0.299)²+(255·0.587)²+(255·0.114)²) ≈ 170.5, which is at least 127, so dark ornaments
 * are used. Pure red gives 76.2, so light ones are used.
 */
public class ColorHelper {
	/**
	 * This method return a color for ornaments like icons
	 * for a certain background color so that the ornaments
	 * are properly visible.
	 * @param ctx 
	 * 
	 * @param color of a background
	 * @return appropriate contrast color
	 */
	public static int getOrnamentColorForBackgroundColor(Context ctx, int color) {
        // Use this formula to determine if the test on White is better than the test on Black.
        return ((Math.sqrt(Math.pow(Color.red(color)*0.299, 2) 
     		   					   + Math.pow(Color.green(color)*0.587, 2)
     		   					   + Math.pow(Color.blue(color)*0.114, 2)) >= 127) 
         ? ctx.getResources().getColor(R.color.ornament_color_dark) 
         : ctx.getResources().getColor(R.color.ornament_color_light));
	}

	/**
	 * This method returns a darker or lighter shade of the given
	 * color.
	 * 
	 * @param color
	 * @param fraction between [-1 ; 1]
	 * @return according color
	 */
	public static int getShadedColor(int color, double fraction) {
        // A positive fraction blends toward white and a negative one toward black; the sign only
        // picks the target. Example: red 100 with 0.5 becomes 100+round(155·0.5)=178, and with
        // −0.5 it becomes 50.
        double targetColor = fraction >= 0 ? 255 : 0;
        if(fraction < 0)                    
        	fraction = fraction * -1;
        long red = Color.red(color);
        long green = Color.green(color);
        long blue = Color.blue(color);
        red += Math.round((targetColor - red) * fraction);
        green += Math.round((targetColor - green) * fraction);
        blue += Math.round((targetColor - blue) * fraction);
        return Color.rgb((int)red, (int)green, (int)blue);
	}	
}
