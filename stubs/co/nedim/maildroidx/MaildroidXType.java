// Stand-in for MaildroidX's mail body type.
package co.nedim.maildroidx;

public enum MaildroidXType { HTML, PLAIN }
