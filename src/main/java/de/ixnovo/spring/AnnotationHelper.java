/*
 * Reads persistence and export annotations by reflection and finds annotated classes in a package.
 * getDBAnnotationFields collects column metadata superclass first and caches each result under a
 * key built from class, table and field names; getDBAnnotations and getDBAnnotations2 are its
 * public entry points. getTechKeyName walks the hierarchy the same way with its own cache.
 * getClassesWithAnnotationAndField scans class files in directories or jars through
 * getClassesForPackage, then filters them. The AspectJ helpers read annotations from the method a
 * join point intercepts.
 */
package de.ixnovo.spring;

import de.ixnovo.Annotations.DB;
import de.ixnovo.Annotations.Excel;
import de.ixnovo.Annotations.PKey;
import de.ixnovo.Annotations.SKey;
import de.ixnovo.Annotations.TKey;
import de.ixnovo.Annotations.Table;
import de.ixnovo.spring.server.DBFieldInfo;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.reflect.MethodSignature;

abstract public class AnnotationHelper
{
    /**
     * Looks the method up by name and parameter types on the runtime class of the target object.
     * getMethod finds only public methods, inherited ones included. Any reflection failure is
     * rethrown as a RuntimeException.
     */
    private static Annotation[] getMethodAnnotations(JoinPoint joinPoint)
    {
        String methodName = joinPoint.getSignature().getName();
        MethodSignature ms = (MethodSignature)joinPoint.getSignature();

        Class[] types = ms.getParameterTypes();
        try
        {
            Method method = joinPoint.getTarget().getClass().getMethod( methodName, types );
            return method.getAnnotations();
        } catch( Exception e )
        {
            throw new RuntimeException( e );
        }
    }

    /**
     * Returns the first annotation on the intercepted method that is an instance of
     * annotationClass, or null when none matches.
     */
    @SuppressWarnings("unchecked")
    public static <A extends Annotation> A getAnnotation(JoinPoint joinPoint, Class<A> annotationClass)
    {
        for( Annotation annotation : getMethodAnnotations( joinPoint ) )
        {
            if( annotationClass.isInstance( annotation ) )
                return annotationClass.cast( annotation );
        }
        return null;
    }

    public static Table getTableAnnotation(final AnnotatedElement clazz)
    {
        Table table = null;

        if( clazz.isAnnotationPresent( Table.class ) )
            table = clazz.getAnnotation( Table.class );

        return table;
    }

    public static Excel getExcelAnnotation(final AnnotatedElement clazz)
    {
        Excel excel = null;

        if( clazz.isAnnotationPresent( Excel.class) )
            excel = clazz.getAnnotation( Excel.class);

        return excel;
    }

    public static String getExcelSheetName(final Class clazz)
    {
        Excel excel = getExcelAnnotation( clazz );
        if( excel == null )
            return null;

        return excel.value().isEmpty() ? clazz.getSimpleName() : excel.value();
    }

    /**
     * Entries are never removed, and a hit hands every caller the same Set instance that was
     * stored on the first computation.
     */
    private final static Map dbFieldCache = Collections.synchronizedMap( new HashMap() );


    /**
     * Liest aus dem Cache, oder wenn nicht vorhanden aus der Klasse die Spalteninformationen und erzeugt
     * daraus eine Liste für SQL-Statements. Diese Info wird im Cache für nächsten Zugriff abgelegt
     *
     * @param clazz Klasse, von der Infos gesucht werden
     * @param tableName Name der Tabelle, für den die Info gesucht wird
     * @param feldNamen Namen der Felder der Klasse, die angesprochen werden sollen.
     * @return die Infos
     */
    private static Set<DBFieldInfo> getDBAnnotationFields(final Class clazz, final String tableName, final String... feldNamen)
    {
        boolean identityFound = false;

        StringBuffer cacheKey = new StringBuffer();
        // Example: class a.B, table T and fields x and y give the key "a.B#T@x@y". Without table
        // or fields the key is just "a.B".
        cacheKey.append( clazz.getName() );

        // The table and field names are part of the key, so the same class filtered differently
        // gets separate entries.
        if( tableName != null )
        {
            cacheKey.append( "#" );
            cacheKey.append( tableName );
        }

        if( feldNamen != null )
        {
            for( String feldName : feldNamen )
            {
                cacheKey.append( "@" );
                cacheKey.append( feldName );
            }
        }

        String key = cacheKey.toString();

        if( dbFieldCache.containsKey( key ) )
            return (Set<DBFieldInfo>)dbFieldCache.get( key );

        Set<DBFieldInfo> results = new LinkedHashSet<DBFieldInfo>();

        // Superklasse
        Type st = clazz.getSuperclass();
        Class superClass = (Class)st;
        if( superClass != null && superClass != Object.class )
        {
            results.addAll( getDBAnnotationFields( superClass, tableName, feldNamen ) );
        }

        // eigene Klasse
        List<String> fieldNames = feldNamen != null && feldNamen.length > 0 ? Arrays.asList( feldNamen ) : null;

        Field[] feld = clazz.getDeclaredFields();
        for( Field f : feld )
        {
            boolean tech = false;
            boolean schl = false;
            int keyPos = 0;
            boolean identity = false;

            DB db = f.isAnnotationPresent( DB.class ) ? f.getAnnotation( DB.class ) : null;

            // PKey counts only when no table name is given; the field then becomes a technical key
            // with its keyPos. An identity key must also carry DB with jdbcType -5, the type the
            // error message names BIGINT, or reading the class fails with a RuntimeException.
            if( tableName == null && f.isAnnotationPresent( PKey.class ) )
            {
                PKey pkey = f.getAnnotation( PKey.class );
                tech = true;
                keyPos = pkey.keyPos();
                identity = pkey.identity();

                if( identity )
                {
                    if( db == null || db.jdbcType() != -5 )
                    {
                        throw new RuntimeException( clazz.getName() + ": Technischer Schlüssel " + f.getName() + " muss vom SQL-Type BIGINT sein." );
                    }
                }
            }
            else if( tableName != null && f.isAnnotationPresent( SKey.class ) )
            {
                // With a table name, an SKey field becomes a key field only if that table appears
                // in its namen list. Its technical and identity flags stay false.
                SKey skey = f.getAnnotation( SKey.class );
                if( Arrays.asList( skey.namen() ).contains( tableName ) )
                {
                    schl = true;
                    keyPos = skey.keyPos();
                }
            }

            // Only DB-annotated fields become entries, so PKey or SKey without DB are dropped. The
            // column name is db.name() when non-empty, otherwise the Java field name. The field
            // filter is matched against that column name: a field kdNr with name "KUNDE_NR" is
            // kept for the filter "KUNDE_NR" but not for "kdNr".
            if( db != null )
            {
                String fieldName = f.getName();
                if( db.name() != null && !db.name().isEmpty() )
                    fieldName = db.name();
                boolean readOnly = db.readOnly();
                if( fieldNames == null || fieldNames.contains( fieldName ) )
                    results.add( new DBFieldInfo( db.len(), db.scale(), db.jdbcType(), f.getType(), db.nullValues(), fieldName, f.getName(), tech, schl, readOnly, keyPos, identity, db.converter() ) );
            }
        }
        // The check runs over the merged set, so an identity key in a superclass plus another in
        // the subclass also fails here, even though the superclass alone passed.
        for( DBFieldInfo info : results )
        {
            if( info.isIdentity() )
            {
                if( identityFound )
                    throw new RuntimeException( clazz.getName() + ": Es darf nur ein technischer Schlüssel angegeben werden." );
                else
                    identityFound = true;
            }
        }
        // The result is stored only after validation, so a class that throws is examined again on
        // every call.
        dbFieldCache.put( key, results );
        return results;
    }

    /**
     * Without a table name, PKey annotations decide the key flags and SKey is ignored.
     */
    public static DBFieldInfo[] getDBAnnotations(final Class clazz, final String... feldNamen)
    {
        return getDBAnnotations2( clazz, null, feldNamen );
    }

    /**
     * Each call returns a new array in the cached set's order: inherited columns first, then
     * declared fields.
     */
    public static DBFieldInfo[] getDBAnnotations2(final Class clazz, final String tableName, final String... feldNamen)
    {
        Set<DBFieldInfo> results = getDBAnnotationFields( clazz, tableName, feldNamen );
        return results.toArray( new DBFieldInfo[0] );
    }

    /**
     * A null result is cached too; containsKey still finds it, so classes without a technical key
     * are not scanned again.
     */
    private final static Map dbTKeyNames = Collections.synchronizedMap( new HashMap() );

    public static String getTechKeyName(final Class clazz)
    {
        String cacheKey = clazz.getName() + "@TechKeyName";
        if( dbTKeyNames.containsKey( cacheKey ) )
            return (String)dbTKeyNames.get( cacheKey );

        String fieldName = null;
        // Superklasse durchsuchen
        Type st = clazz.getSuperclass();
        Class superClass = (Class)st;

        // A technical key found in a superclass wins, and the class's own fields are searched only
        // when no ancestor has one.
        if( superClass != null && superClass != Object.class )
        {
            fieldName = getTechKeyName( superClass );
        }

        // eigene Klasse
        if( fieldName == null )
        {
            Field[] feld = clazz.getDeclaredFields();
            // Takes the first declared field, in getDeclaredFields order, that has TKey or has a
            // PKey marked identity.
            for( Field f : feld )
            {
                if( f.isAnnotationPresent( TKey.class ) )
                {
                    fieldName = f.getName();
                    break;
                }
                else if( f.isAnnotationPresent( PKey.class ) )
                {
                    PKey pkey = f.getAnnotation( PKey.class );
                    if( pkey.identity() )
                    {
                        fieldName = f.getName();
                        break;
                    }
                }
            }
        }

        dbTKeyNames.put( cacheKey, fieldName );
        return fieldName;
    }

    private final static Map dbSKeyNames = new HashMap();

    /**
     * Asks the context class loader for every resource with the package path, which can yield
     * several directories and jars. Each class found is loaded with Class.forName, which also
     * initializes it. Classes already in the list are not added twice.
     */
    private static List getClassesForPackage(String packageName) throws IOException, ClassNotFoundException
    {
        // Package name as resource path, e.g. com/mycompany/myproject/model
        String packageNameAsDir = packageName.replace('.', '/');

        // This will hold the resource URLs of the package (file system directories or jar entries)
        List dirs = new ArrayList();

        try
        {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            if( cl == null )
                throw new ClassNotFoundException("Can't get class loader.");

            Enumeration resources = cl.getResources( packageNameAsDir );
            while( resources.hasMoreElements() )
            {
                dirs.add( (URL)resources.nextElement() );
            }
        }
        catch( NullPointerException x )
        {
            throw new ClassNotFoundException( packageName + " does not appear to be a valid package (Null pointer exception)" );
        }
        catch( UnsupportedEncodingException encex )
        {
            throw new ClassNotFoundException( packageName + " does not appear to be a valid package (Unsupported encoding)" );
        }
        catch( IOException ioex )
        {
            throw new ClassNotFoundException( "IOException was thrown when trying to get all resources for " + packageName );
        }

        List classes = new ArrayList();

        // For every resource find out if it's a jar archive or physical file system
        for( URL directory : (List<URL>)dirs )
        {
            // The URL path is percent-decoded, so a directory whose path contains "%20" is found
            // under its name with a space. A path that does not exist as a file is opened as a jar
            // connection instead.
            File directoryFile = new File( URLDecoder.decode( directory.getPath(), StandardCharsets.UTF_8 ) );
            if( directoryFile.exists() )
            {
                // Get the list of the files contained in the package
                String[] files = directoryFile.list();
                // Only direct children of the directory are listed, so subpackages are not scanned
                // here. Example: Foo.class in package a.b becomes a.b.Foo after the six characters
                // of ".class" are cut off.
                if( files != null )
                    for( String file : files )
                    {
                        // we are only interested in .class files
                        if( (file.endsWith( ".class" )) )
                        {
                            // removes the .class extension
                            Class newclass = Class.forName( packageName + '.' + file.substring( 0, file.length() - 6 ) );
                            // skip classes that were already found
                            if( !classes.contains( newclass ) )
                                classes.add( newclass );
                        }
                    }
            }
            else
            {
                // It wasn't a directory so try it as jar archive
                URLConnection urlConnection = directory.openConnection();
                JarFile jarFile = ((JarURLConnection)urlConnection).getJarFile();
                Enumeration allEntries = jarFile.entries();
                while( allEntries.hasMoreElements() )
                {
                    JarEntry file = (JarEntry)allEntries.nextElement();
                    // we are only interested in .class files
                    if( !file.isDirectory() )
                    {
                        String name = file.getName();
                        // Every entry of the jar is read. Matching is by path prefix, so classes
                        // of subpackages are included here too. Example: a/b/c/D.class becomes
                        // a.b.c.D.
                        if( name.startsWith( packageNameAsDir ) && name.endsWith( ".class" ) )
                        {
                            name = name.replace( '/', '.' );
                            Class newclass = Class.forName( name.substring( 0, name.length() - 6 ) );
                            // skip classes that were already found
                            if( !classes.contains( newclass ) )
                                classes.add( newclass );
                        }
                    }
                }
            }
        }
        return classes;
    }

    /**
     * Passes no field name, so every class carrying the annotation is returned.
     */
    public static List getClassesWithAnnotation(String packageName, Class annotationClass) throws IOException, ClassNotFoundException
    {
        return getClassesWithAnnotationAndField( packageName, annotationClass, null );
    }

    /**
     * Keeps the package's classes that carry annotationClass and, when fieldName is given, declare
     * that field themselves or in any superclass below Object.
     */
    public static List getClassesWithAnnotationAndField(String packageName, Class annotationClass, String fieldName) throws IOException, ClassNotFoundException
    {
        List all = getClassesForPackage( packageName );
        List selected = new ArrayList();

        for( Class cls : (List<Class>)all )
        {
            if( cls.isAnnotationPresent( annotationClass ) )
            {
                try
                {
                    // getDeclaredField throws NoSuchFieldException rather than returning null, and
                    // that exception starts the search through the superclass chain.
                    if( fieldName == null || cls.getDeclaredField( fieldName ) != null )
                        selected.add( cls );
                }
                catch( NoSuchFieldException e )
                {
                    /*
                    nicht die eigene Klasse, muss die Kette verfolgt werden...
                     */
                    Type st = cls.getSuperclass();
                    Class superClass = (Class)st;

                    // Moves up one superclass for each class that lacks the field. Reaching Object
                    // or null ends the loop without adding the class.
                    while( superClass != null && superClass != Object.class )
                    {
                        try
                        {
                            if( superClass.getDeclaredField( fieldName ) != null )
                            {
                                selected.add( cls );
                                break;
                            }
                        }
                        catch( NoSuchFieldException noSuch )
                        {
                            st = superClass.getSuperclass();
                            superClass = st != null ? (Class)st : null;
                        }
                    }
                }
            }
        }

        return selected;
    }

}
