/*
 * Holds the outcome of one script run, a status label and a document id, and renders them as JSON
 * for the service output. docID stays 0 when it is never set, as on failure.
 */
package com.zenlalor.plugins.iacd.importapplication.pojo;

public class Result {
    private String status;
    private long docID;

    public static final String STATUS_COMPLETED = "Success";
    public static final String STATUS_FAILED = "Failed";
    
    public String getStatus() {
        return status;
    }
    public void setStatus(String status) {
        this.status = status;
    }
    public long getDocID() {
        return docID;
    }
    public void setDocID(long docID) {
        this.docID = docID;
    }

    /*
     * Builds a JSON object with the "Status" and "DocId" fields as strings
     */
    public String toJSON() {
        String s = "{";
        s += "\"Status\" : \"" + status + "\"";
        s += ",";
        // The numeric id is quoted, so consumers read it as a string.
        s += "\"DocId\" : \"" + docID + "\"";
        s += "}";
        return s;
    }
}
