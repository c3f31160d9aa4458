/*
 * Stores a type tag and its content as two byte arrays, kept by reference (not copied) and
 * replaceable through the setters; the class is Serializable.
 */
package com.dralero.mpos.util;

import java.io.Serializable;

public class InfoBlock implements Serializable{
    private byte[] infoType;
    private byte[] info;

    public byte[] getInfoType() {
        return infoType;
    }

    public void setInfoType(byte[] infoType) {
        this.infoType = infoType;
    }

    public byte[] getInfo() {
        return info;
    }

    public void setInfo(byte[] info) {
        this.info = info;
    }

    public InfoBlock(byte[] infoType,byte[] info){
        this.infoType=infoType;
        this.info=info;
    }

}
