package de.ixnovo.spring;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.ixnovo.Basics.B2Base64;
import de.ixnovo.Basics.B2Protocol;
import de.ixnovo.Basics.B2Utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.ixdarex.Cloner;
import org.pojomatic.Pojomatic;
import org.pojomatic.annotations.AutoProperty;
import org.pojomatic.diff.Difference;
import org.pojomatic.diff.Differences;
import org.pojomatic.diff.PropertyDifferences;

abstract public class PojoHelper
{
    private static Pattern classNamePattern = Pattern.compile( "<(.*?)>" );

    /**
     * Erzeugt eine tiefe Kopie des POJO; schlägt das fehl, wird per Serialisierung kopiert.
     */
    public static <T> T createPojoClone(final T pojo)
    {
        if( pojo == null )
            return null;

        try
        {
            // Deep copy via Cloner. On any failure it falls back to serialization, which needs the
            // object graph to be Serializable.
            return (T) Cloner.deepClone( pojo, pojo.getClass() );
        }
        catch( Exception e )
        {
            B2Protocol.getInstance().info( "createPojoClone(" + pojo.getClass() + "): using createPojoCloneBySerialization");
            // The stack trace is logged only when the level is FINE or finer, i.e. an intValue of
            // 500 or lower.
            if( B2Protocol.getInstance().getLevel().intValue() <= Level.FINE.intValue() )
                B2Protocol.getInstance().error( e );
            return (T) createPojoCloneBySerialization( pojo );
        }
    }

    /**
     * Round-trips through Java serialization. A null pojo comes back as null, and any failure is
     * rethrown unchecked.
     */
    public static Object createPojoCloneBySerialization(final Object pojo)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream( baos );
            oos.writeObject( pojo );

            ByteArrayInputStream bais = new ByteArrayInputStream( baos.toByteArray() );
            ObjectInputStream ois = new ObjectInputStream( bais );
            return ois.readObject();
        }
        catch( Exception e )
        {
            throw new RuntimeException( e.getMessage(), e );
        }
    }

    /**
     * Compare two POJOs. This routine is able to differentiate AutoProperty Pojos
     *
     * @param left     POJO #1
     * @param right    POJO #2
     * @return TRUE if both POJOs are identical (all their AutoProperty attributes)
     */
    public static boolean equals(final Object left, final Object right)
    {
        // test for NULL
        if( left == null && right == null )
            return true;
        if( left == null || right == null )
            return false;

        // are both POJOs of same class type?
        if( left.getClass() != right.getClass() )
            return false;

        // Yes. If Pojomatic reports differences, check them in detail
        if( Pojomatic.equals( left, right ) == false )
        {
            // check it
            PropertyDifferences pd = (PropertyDifferences) Pojomatic.diff( left, right );
            // A differing property is still accepted if it matches on a deeper level. Nested
            // AutoProperty values are compared recursively or by their own equals(), and lists
            // element by element with the same rule. Anything else must be equal by equals().
            for( Difference d : (List<Difference>) pd.differences() )
            {
                if( d.leftValue() == null && d.rightValue() != null )
                    return false;

                if( d.leftValue() != null && d.rightValue() == null )
                    return false;

                // recursive compare AutoProperty Pojos
                if( d.leftValue().getClass().isAnnotationPresent( AutoProperty.class ) &&
                    d.rightValue().getClass().isAnnotationPresent( AutoProperty.class ) )
                {
                    // For nested AutoProperty values, either the recursive comparison or plain
                    // equals() is enough.
                    if( equals( d.leftValue(), d.rightValue() ) == false )
                        if( d.leftValue().equals( d.rightValue() ) == false )
                            return false;
                }
                else
                if( d.leftValue().equals( d.rightValue() ) == false )
                {
                    // compare Lists
                    if( d.leftValue() instanceof List && d.rightValue() instanceof List )
                    {
                        // Lists must have equal size and match pairwise in order.
                        List left2 = (List)d.leftValue();
                        List right2 = (List)d.rightValue();

                        // sizes off or any element differs
                        if( left2.size() != right2.size() )
                            return false;

                        // check elements
                        for( int h = 0; h < left2.size(); h++ )
                        {
                            Object leftItem = left2.get( h );
                            Object rightItem = right2.get( h );

                            // compare elements recursive
                            if( leftItem == null || rightItem == null )
                            {
                                if( leftItem != rightItem )
                                    return false;
                            }
                            else
                            if( leftItem.getClass().isAnnotationPresent( AutoProperty.class ) &&
                                rightItem.getClass().isAnnotationPresent( AutoProperty.class ))
                            {
                                if( equals( leftItem, rightItem ) == false )
                                    return false;
                            }
                            else
                            if( leftItem.equals( rightItem ) == false )
                                return false;
                        }
                    }
                    else
                        return false;
                }
            }
        }

        return true;
    }

    /**
     * Search differences between left & right objects. POJO must allow automatic property management!
     *
     * @param left     POJO to check #1
     * @param right    POJO to check #2
     * @return Map containing a list of entry's. Map.Dataname -> ( Obj{left value}, Obj{right value} )
     *
     */
    public static Map<String,Object[]> getDiffs(Object left, Object right )
    {
        // Returns null when both are null, when a default instance cannot be built, or when the
        // classes are not compatible. An empty map means no differences. Keys follow Pojomatic's
        // diff order.
        Map<String,Object[]> result = null;

        if( left == null && right == null )
            return null;

        // if one is null it gets filled with a default constructor object
        try
        {
            // A missing side is replaced by a new default-constructed instance of the other side's
            // class, so every property that differs from the defaults is reported. This needs a
            // no-argument constructor.
            if( left == null )
                left = right.getClass().getDeclaredConstructor().newInstance();
            else
            if( right == null )
                right = left.getClass().getDeclaredConstructor().newInstance();
        }
        catch( Exception e )
        {
            B2Protocol.getInstance().error( e );
            return null;
        }

        if( Pojomatic.areCompatibleForEquals( left.getClass(), right.getClass() ) )
        {
            result = new LinkedHashMap<>();
            // NoDifferences when both are equal, PropertyDifferences otherwise
            Differences pd = Pojomatic.diff( left, right );

            for( Difference d : pd.differences() )
            {
                Object[] v = new Object[2];
                v[0] = d.leftValue();
                v[1] = d.rightValue();
                result.put( d.propertyName(), v );
            }
        }
        return result;
    }

    /**
     * Convert a POJO object to a JSON string
     *
     * @param object POJO to convert
     * @return JSON result
     * @throws JsonProcessingException if conversion failed
     */
    public static String pojo2json(Object object) throws JsonProcessingException
    {
        // The output is pretty-printed, so it spans several lines.
        ObjectMapper mapper = new ObjectMapper();
        String out = mapper.writerWithDefaultPrettyPrinter().writeValueAsString( object );
        return out;
    }

    /**
     * Convert a JSON string to a POJO object of type 'Class'
     *
     * @param PojoClass Type of POJO to convert to
     * @param pojoJson JSON string to use for conversion
     * @return converted POJO
     * @throws JsonProcessingException if conversion failed
     */
    public static Object json2pojo(Class PojoClass, String pojoJson) throws JsonProcessingException
    {
        return json2pojo( PojoClass, pojoJson, null);
    }

    /**
     * Convert a JSON string to a POJO object of type 'Class'
     *
     * @param PojoClass Type of POJO to convert to
     * @param valJson JSON string to use for conversion
     * @param conversion Convert invalid JSON string using passed function
     * @return converted POJO
     * @throws JsonProcessingException if conversion failed
     */
    public static Object json2pojo(Class PojoClass, String valJson, Function<String,String> conversion) throws JsonProcessingException
    {
        // The conversion is applied to the raw text before parsing.
        String json = (conversion != null) ? conversion.apply( valJson ) : valJson;

        ObjectMapper mapper = new ObjectMapper();
        Object out = mapper.readValue( json, PojoClass );
        return out;
    }

    /**
     * Convert an encrypted, Base64 encoded JSON string to a POJO object of type 'Class'.
     *
     * @param PojoClass Type of POJO to convert to
     * @param valJson encrypted, Base64 encoded JSON string to use for conversion
     * @return converted POJO
     * @throws RuntimeException if conversion failed
     */
    public static Object deserializeJSON2Object(final Class PojoClass, final String valJson)
    {
        return deserializeJSON2Object( PojoClass, valJson, null );
    }

    public static Object deserializeJSON2Object(final Class PojoClass, final String valJson, Function<String,String> conversion)
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Steps: Base64 decode, decrypt, read as UTF-8, trim, then the optional conversion and
            // parsing. Any failure is rethrown unchecked.
            byte[] tmp = B2Base64.base64ToByteArray( valJson );
            ByteArrayInputStream bais = new ByteArrayInputStream( tmp );
            B2Utils.decryptStream( bais, baos );
            String result = baos.toString( StandardCharsets.UTF_8.name() );

            return json2pojo( PojoClass, result.trim(), conversion );
        }
        catch( Exception e )
        {
            throw new RuntimeException( "PojoHelper.deserializeObjectJackson: " + e.toString(), e );
        }
    }

    public static String serializeObject2JSON(final Object jsonObject)
    {
        // Null input gives null. Otherwise the steps mirror deserializeJSON2Object in reverse:
        // JSON, UTF-8 bytes, encrypt, Base64.
        if( jsonObject != null )
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                String marshal = pojo2json( jsonObject );
                ByteArrayInputStream bais = new ByteArrayInputStream( marshal.getBytes( StandardCharsets.UTF_8 ) );
                B2Utils.cryptStream( bais, baos );

                return B2Base64.byteArrayToBase64( baos.toByteArray() );
            }
            catch( Exception e )
            {
                throw new RuntimeException( "PojoHelper.serializeObjectJackson: " + e.toString(), e );
            }
        }
        return null;
    }
}
