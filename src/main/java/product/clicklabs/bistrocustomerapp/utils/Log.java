/*
 * Mirrors five android.util.Log levels. Every call is dropped because PRINT is the constant false;
 * setting it to true forwards each call unchanged.
 */
package product.clicklabs.bistrocustomerapp.utils;

public class Log {

	private static final boolean PRINT = false;
	
	public static void i(String tag, String message){
		if(PRINT){
			android.util.Log.i(tag, message);
		}
	}
	
	public static void d(String tag, String message){
		if(PRINT){
			android.util.Log.d(tag, message);
		}
	}
	
	public static void e(String tag, String message){
		if(PRINT){
			android.util.Log.e(tag, message);
		}
	}
	
	public static void v(String tag, String message){
		if(PRINT){
			android.util.Log.v(tag, message);
		}
	}
	
	public static void w(String tag, String message){
		if(PRINT){
			android.util.Log.w(tag, message);
		}
	}
	
}
