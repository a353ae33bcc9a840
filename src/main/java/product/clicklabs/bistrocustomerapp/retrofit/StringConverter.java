/*
 * Lets Retrofit deliver response bodies as plain strings and send any request object as its text
 * form.
 */
package product.clicklabs.bistrocustomerapp.retrofit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;

import retrofit.converter.ConversionException;
import retrofit.converter.Converter;
import retrofit.mime.TypedInput;
import retrofit.mime.TypedOutput;
import retrofit.mime.TypedString;

/**
 * Hands each answer's body to the Callback<String> as text.
 */
public class StringConverter implements Converter {

    @Override
    public Object fromBody(TypedInput body, Type type) throws ConversionException {
        // Collects every 4096-byte chunk before decoding once as UTF-8, so a multi-byte character
        // split between two chunks still decodes whole; read failures surface as a
        // ConversionException.
        try {
            InputStream in = body.in();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new ConversionException(e);
        }
    }

    @Override
    public TypedOutput toBody(Object object) {
        // String.valueOf sends a null object as the text "null".
        return new TypedString(String.valueOf(object));
    }
}
