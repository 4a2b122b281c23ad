/*
 * Declares a FileBean subtype that adds no members, so it has only what it inherits.
 */
package com.thl.zipframe.bean;

public class PdfRecordBean extends FileBean {

}
