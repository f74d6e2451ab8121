package de.ixnovo.Kai.server.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kennzeichnet eine Service-Methode, deren Aufruf der JournalAspect im Ereignisprotokoll festhält:
 * Transaktion (tac), Operation (opc), optional der Index des MaBu-Arguments (evalidx) und ein
 * Meldungstext (msg, SpEL auf dem MaBu).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Journal {
    String tac();

    String opc();

    int evalidx() default -1;

    String msg() default "";
}
