/*
 * Builds the string key under which a cached method's result is stored, from the target's simple
 * class name, the method name and the call arguments. Methods marked with WebCacheMethod that list
 * event types get extra marks in the key: the event types, plus mandant and buchungskreis in front
 * of the parameter marked WebCacheParam. All other methods fall through to the plain form
 * "Class.method(a|b)".
 */
package de.ixnovo.Kai.server;

import de.ixnovo.Kai.pojo.Id;
import de.ixnovo.Kai.pojo.MaBu;
import de.ixnovo.Kai.pojo.Mandant;
import de.ixnovo.spring.annotations.WebCacheMethod;
import de.ixnovo.spring.annotations.WebCacheParam;

import java.lang.annotation.Annotation;
import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.springframework.cache.interceptor.KeyGenerator;

/**
 * Describes how to generate keys for cached method responses
 * e.g. Dao.Methodname(a|b|c)
 *
 * Methods annotated with {@link WebCacheMethod} and event types get the event types
 * and, for the parameter annotated with {@link WebCacheParam}, mandant and buchungskreis in the key,
 * e.g. Dao.Methodname[et=ADDED]([m=4000|0000]a|b)
 */
public class KaiCacheKeyGenerator implements KeyGenerator {
    /**
     * Arguments are joined with "|", and an empty or null argument list gives "Class.method()".
     */
    @Override
    public Object generate(Object object, Method method, Object... params) {

        // special keys
        WebCacheMethod webCacheMethod = method.getAnnotation(WebCacheMethod.class);
        if(webCacheMethod != null) {
            // If the annotation lists no event types, the special form is skipped and the plain
            // key below is used.
            if(webCacheMethod.eventype().length > 0) {
                StringBuilder sseTypeSb = new StringBuilder();
                sseTypeSb.append("[et=");

                // Names are appended with no separator, so types ADDED and REMOVED give
                // "[et=ADDEDREMOVED]".
                for (var e : webCacheMethod.eventype()) {
                    sseTypeSb.append(e.name());
                }
                sseTypeSb.append("]");
                // Finds the index of the first parameter carrying WebCacheParam; both loops stop
                // once it is set. The index stays -1 if no parameter has it, and then no "[m=...]"
                // block is written.
                final Annotation[][] allParamAnnotations = method.getParameterAnnotations();
                int paramWithWebCacheParam = -1;
                for(int i=0;i<allParamAnnotations.length && paramWithWebCacheParam==-1;++i) {
                    for(int j=0;j<allParamAnnotations[i].length && paramWithWebCacheParam==-1;++j) {
                        if(allParamAnnotations[i][j] instanceof WebCacheParam) {
                            paramWithWebCacheParam = i;
                        }
                    }
                }
                StringBuilder sb = new StringBuilder(512).append(object.getClass().getSimpleName()).append(".").append(method.getName());
                sb.append(sseTypeSb);

                sb.append("(");

                if (params != null && params.length > 0) {
                    for (int i=0;i<params.length;++i) {
                        Object param = params[i];
                        // A Mandant writes only its mandant, e.g. "[m=4000]". Other MaBu values
                        // write mandant and buckr, e.g. "[m=4000|0000]". Any other type writes an
                        // empty "[m=]". The argument's own value still follows the block.
                        if(i==paramWithWebCacheParam) {
                            sb.append("[m=");
                            if(param instanceof Mandant m) {
                                sb.append(m.getMandant());
                            } else if(param instanceof MaBu mabu) {
                                sb.append(mabu.getMandant()).append('|').append(mabu.getBuckr());
                            }
                            sb.append("]");
                        }
                        // An Id with a null id falls through to the array test and then to
                        // String.valueOf.
                        if (param instanceof Id id && id.getId() != null) {
                            sb.append(id.getId());
                        } else if (param != null && param.getClass().isArray()) {
                            for (int k = 0; k < Array.getLength(param); ++k) {
                                Object objAr = Array.get(param, k);
                                sb.append(objAr == null ? "NULL" : objAr.toString());
                                sb.append("|");
                            }
                        } else {
                            sb.append(String.valueOf(param));
                        }
                        sb.append("|");
                    }
                    // Drops the separator after the last argument, so (x, 7) ends as "x|7".
                    sb.deleteCharAt(sb.length() - 1);
                }

                sb.append(")");

                return sb.toString();
            }
        }

        // Plain key, used when the method has no WebCacheMethod or lists no event types.
        StringBuilder sb = new StringBuilder(512);
        sb.append(object.getClass().getSimpleName());
        sb.append(".");
        sb.append(method.getName());

        sb.append("(");

        if (params != null && params.length > 0) {
            for (Object param : params) {
                // Only the id is used, so Id arguments of different classes with equal ids give
                // the same key text, and a null id prints "null".
                if(param instanceof Id id) {
                    // Id ignores the class completely.
                    sb.append(id.getId());
                    sb.append("|");
                } else {
                    sb.append(String.valueOf(param));
                    sb.append("|");
                }
            }
            sb.deleteCharAt(sb.length() - 1);
        }
        sb.append(")");
        return sb.toString();
    }

}
