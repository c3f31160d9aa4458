/*
 * Builds byte packets for a printer, each made of a hex header followed by a payload, from text, a
 * fixed logo marker or a bitmap. Header fields are hex strings assembled from the constants below
 * in the order the format comment gives, turned into bytes with HexUtil.toBCD, and joined with the
 * payload through HashUtil.sysCopy. The text overloads all funnel into the four-argument version,
 * which chooses the alignment and scale codes and computes the message length.
 */
package com.dralero.print;

import android.graphics.Bitmap;

import com.dralero.mpos.util.HexUtil;
import com.fenvetix.mpos.sdk.util.HashUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印指令的封装类
 */
public class PrinterCommands {

    /**
     * 打印机指令格式定义:
     * 1.LenofApi(0E/8E)
     * 2.alignment(0:L,1:C,2:R):M_2_CENTER
     * 3.scale(0:N,2:W,1:H,3:WH):M_3_NORMAL
     * 4.SPACE(00):M_4_NORMAL
     * 5.LenofMsg:000E
     * 6.Msg:打印内容
     */
    public enum Alignment
    {
        //居中,居左，居右
        CENTER,LEFT,RIGHT,
    }

    /**
     * The scale codes are chosen by comparing against these constants, not by ordinal, so
     * reordering the constants does not change the codes sent.
     */
    public enum Scale
    {
        //高度放大，均放大，宽度放大，正常
        HEIGHT_DOUBLE,HEIGHT_WIDTH_DOUBLE,WIDTH_DOUBLE,NORMAL
    }

    public static String M_1_NORMAL = "0E";
    public static String M_1_LOGO = "8E";

    public static String M_2_LEFT = "00";
    public static String M_2_CENTER = "01";
    public static String M_2_RIGHT = "02";

    public static String M_3_NORMAL = "00";
    public static String M_3_DHEIGHT = "01";
    public static String M_3_DWIDTH = "02";
    public static String M_3_DHW = "03";

    public static String M_4_NORMAL = "00";

    public static String M_BLOD = "1B4501";
    public static String M_UBLOD = "1B4500";

    public static String M_SPACE = "1B3318";


    /**
     * Returns only the four header fields (logo marker, centered, normal scale, spacing) with no
     * length field or message.
     */
    public static String getLogoStyle()
    {
        return M_1_LOGO+M_2_CENTER+M_3_NORMAL+M_4_NORMAL;
    }

    public static byte[] getPrintData_Text(String text,Alignment alignment,Scale scale,boolean isBold)throws UnsupportedEncodingException
    {
        // The length field counts GBK-encoded bytes, so a Chinese character adds two to the length
        // where an ASCII character adds one.
        byte[] temp=  text.getBytes("GBK");
        List<byte[]> list = new ArrayList<byte[]>();
        String ex = M_1_NORMAL;
        String control;
        String len = "";
        // Any alignment other than RIGHT or CENTER, including null, falls through to left
        // alignment.
        if(alignment == Alignment.RIGHT)
        {
            ex += M_2_RIGHT;
        }
        else if(alignment == Alignment.CENTER)
        {
            ex += M_2_CENTER;
        }
        else
        {
            ex += M_2_LEFT;
        }
        // Likewise NORMAL or null falls through to normal scale.
        if(scale == Scale.HEIGHT_DOUBLE)
        {
            ex += M_3_DHEIGHT;
        }
        else if(scale == Scale.WIDTH_DOUBLE)
        {
            ex += M_3_DWIDTH;
        }
        else if(scale == Scale.HEIGHT_WIDTH_DOUBLE)
        {
            ex += M_3_DHW;
        }
        else
        {
            ex += M_3_NORMAL;
        }
        ex += M_4_NORMAL;
        if(isBold)
        {
            // The bold prefix is counted twice because the unbold suffix is the same length of hex
            // string and is also sent inside the message, so the declared length covers spacing,
            // bold on, text and bold off.
            len = Integer.toHexString(temp.length+HexUtil.toBCD(M_SPACE).length+HexUtil.toBCD(M_BLOD).length*2);
            // The length is handed to addFrontZero with width 4, matching the four-digit LenofMsg
            // field.
            control = ex + HashUtil.addFrontZero(len,4);
        }
        else
        {
            len = Integer.toHexString(temp.length+HexUtil.toBCD(M_SPACE).length);
            control = ex + HashUtil.addFrontZero(len,4);
        }
        // The byte order here must match the parts counted in the length: header, spacing command,
        // optional bold on, text, optional bold off.
        list.add(HexUtil.toBCD(control));
        list.add(HexUtil.toBCD(M_SPACE));
        if(isBold)
        {
            list.add(HexUtil.toBCD(M_BLOD));
        }
        list.add(temp);
        if(isBold)
        {
            list.add(HexUtil.toBCD(M_UBLOD));
        }
        return HashUtil.sysCopy(list);
    }
    public static byte[] getPrintData_Text(String text,Alignment alignment,Scale scale)throws UnsupportedEncodingException
    {
        return getPrintData_Text(text,alignment,scale,false);
    }

    public static byte[] getPrintData_Text(String text,Alignment alignment)throws UnsupportedEncodingException
    {
        return getPrintData_Text(text,alignment,Scale.NORMAL);
    }

    public static byte[] getPrintData_Text(String text)throws UnsupportedEncodingException
    {
        // A newline is appended so the text ends its own line; the other overloads send the text
        // unchanged.
        return getPrintData_Text(text+"\n",Alignment.LEFT,Scale.NORMAL);
    }

    /*可自行拼接数据，同一数据格式*/
    public static byte[] getPrintData_Text(String subject,String text)throws UnsupportedEncodingException
    {
        // Concatenates label and value into one left-aligned line.
        text = subject+text+"\n";
        return getPrintData_Text(text,Alignment.LEFT,Scale.NORMAL);
    }

    public static byte[] getPrintData_Logo()
    {

        // A fixed header with no message bytes follows.
        return HexUtil.toBCD("800000000000");
    }

    public static byte[] getPrintData_Bitmap(Bitmap bMap)
    {
        List<byte[]> list = new ArrayList<byte[]>();
        byte[] data = BitmapRasterEncoder.createPrintByte(bMap);
        /*下面是指令合成部分*/

        String control = "100000000000100000"+"02";//指令头，后接数据长度
        String len = Integer.toHexString(data.length);
        control += HashUtil.addFrontZero(len,4);
        list.add(HexUtil.toBCD(control));
        list.add(data);
        return HashUtil.sysCopy(list);
    }
}
