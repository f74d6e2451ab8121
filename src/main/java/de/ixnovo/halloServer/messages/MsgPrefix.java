package de.ixnovo.halloServer.messages;

/**
 * Nachrichtenkopf, dessen Länge Put-Anfragen und Query-Antworten bei maxZeilen -1 abziehen.
 */
public class MsgPrefix extends MsgPrefix3 {
}
