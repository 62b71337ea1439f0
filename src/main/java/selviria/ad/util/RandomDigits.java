/*
 * Builds a string of length random decimal digits, drawing each from a new Random per call.
 */
package selviria.ad.util;

import java.util.Random;

/* Builds strings of random decimal digits */
public class RandomDigits {
    
    public static String randomDigits(int length) {
        String nums = "1234567890";
        Random random = new Random();
        String digits = "";
        // Zero or negative length returns empty.
        while( length-- > 0 ) {
            try {
                digits += nums.charAt(random.nextInt(nums.length()));
            } catch (Throwable th) { }
        }
        return digits;
    }
}
