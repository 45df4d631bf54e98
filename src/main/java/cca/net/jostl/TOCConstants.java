package cca.net.jostl;

/**
* The constants shared by the TOC classes.  <CODE>TOCConnection</CODE> implements
* this interface; it holds no member of its own.
*/
public interface TOCConstants {
}
