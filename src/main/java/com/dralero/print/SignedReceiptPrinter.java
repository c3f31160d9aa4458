/*
 * Prints a signed purchase slip from a map of one-byte field codes to text. printSlip builds three
 * groups of printer byte commands: a heading with transaction fields and reference data, the
 * signature image, and a confirmation footer with the copy name. sendToPrinter joins the groups
 * into one array for the device, and notifyResult reports the outcome to the callback. Field
 * labels come from the code table that initLabels fills in the constructor. A null map prints only
 * the signature bitmap and reports nothing.
 */
package com.dralero.print;

import android.content.Context;
import android.graphics.Bitmap;

import com.dralero.mpos.util.LogUtil;
import com.fenvetix.mpos.sdk.util.AppSession;
import com.fenvetix.mpos.sdk.util.HashUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 类描述：签购单打印
 */
public class SignedReceiptPrinter implements ReceiptPrinter {
    Context context;

    /**
     * Gets print_success or printFailed after a map-based slip is sent, and printFailed on an
     * encoding error.
     */
    private PrintCallback listener;

    private Map<Byte, String> labels;
    public int no = 0;
    private com.dralero.cpmpos.PrinterController sdkPrinter;


    public SignedReceiptPrinter(PrintCallback listener, Context context) {
        this.listener = listener;
        this.context = context;
        // 获得打印类实例
        sdkPrinter = new com.dralero.cpmpos.PrinterController(context, null);
        initLabels();
    }

    /**
     * Codes 0x12, 0x14 and 0x3b have no label here; printSlip prints them in fixed places instead
     * of in the field loop.
     */
    private void initLabels() {
        labels = new HashMap<Byte, String>();
        labels.put((byte) 0x01, "商户名(MERCHANT NAME):\n");
        labels.put((byte) 0x02, "商户编号(MERCHANT NO):\n  ");
        labels.put((byte) 0x03, "终端号(TERMIANL NO):\n  ");
        labels.put((byte) 0x0A, "操作员号(OPERATOR NO):");
        labels.put((byte) 0x0B, "卡号(CARD NO):\n");
        labels.put((byte) 0x0C, "卡类型(CARD TYPE):");
        labels.put((byte) 0x0D, "有效期(EXP DATE):");
        labels.put((byte) 0x0E, "交易类型(TRANS TYPE):\n");
        labels.put((byte) 0x07, "批次号(BATCH NO):");
        labels.put((byte) 0x05, "凭证号(VOUCHER NO):");
        labels.put((byte) 0x10, "授权码(AUTH NO):");
        labels.put((byte) 0x11, "参考号(REFER NO):");
        labels.put((byte) 0x09, "日期/时间(DATE/TIME):\n  ");
        labels.put((byte) 0x13, "交易金额(AMOUNT):\n");
    }

    @Override
    public void printRecuWhithSign(Map<Byte, String> printData, Bitmap signData, int slipType) {
        // Without field data only the signature is printed; failures are just logged and the
        // listener is not called.
        if (printData != null) {
            try {
                printSlip(printData, signData, slipType);
            } catch (UnsupportedEncodingException e) {
                LogUtil.e("====printRecuEx " + e.getMessage());
                e.printStackTrace();
                notifyResult(0);
            }
        } else {
            try {
                sdkPrinter.doPrint(PrinterCommands.getPrintData_Bitmap(signData));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void printSlip(Map<Byte, String> printData, Bitmap bitmap, int slipType)
            throws UnsupportedEncodingException {
        // Groups are kept in print order (heading, signature, footer), and sendToPrinter flattens
        // them in that order.
        ArrayList<List<byte[]>> printCmds = new ArrayList<List<byte[]>>();
        // 打印POS机签购单标题
        List<byte[]> slipHead = new ArrayList<byte[]>();
        slipHead.add(PrinterCommands.getPrintData_Text("\nPOS签购单\n",
                PrinterCommands.Alignment.CENTER, PrinterCommands.Scale.HEIGHT_DOUBLE, true));

        String value = null;
        // Fields print in the map's own iteration order, so the caller's choice of map type
        // decides the slip layout.
        for (Map.Entry<Byte, String> entry : printData.entrySet()) {
            value = entry.getValue();
            // Merchant name, transaction type, amount and card number get their label on one line,
            // then the value on a double-height line.
            if (entry.getKey() == (byte) 0x01 || entry.getKey() == (byte) 0x0E
                    || entry.getKey() == (byte) 0x13 || entry.getKey() == (byte) 0x0B) {
                slipHead.add(PrinterCommands.getPrintData_Text(labels.get(entry.getKey()),
                        PrinterCommands.Alignment.LEFT,
                        PrinterCommands.Scale.NORMAL));
                if (entry.getKey() == (byte) 0x13) {
                    //消费撤销 显示负号金额
                    if (printData.get((byte) 0x0E).contains("消费撤销")) {
                        slipHead.add(PrinterCommands.getPrintData_Text("RMB -" + value + "\n", PrinterCommands.Alignment.LEFT,
                                PrinterCommands.Scale.HEIGHT_DOUBLE, true));
                    } else {
                        slipHead.add(PrinterCommands.getPrintData_Text("RMB " + value + "\n", PrinterCommands.Alignment.LEFT,
                                PrinterCommands.Scale.HEIGHT_DOUBLE, true));
                    }
                } else if (entry.getKey() == (byte) 0x0B) {
                    // The card number gets a /C suffix when stdposentc is 051 and /S otherwise;
                    // the same test adds the AID to ATC lines below.
                    if (AppSession.param.stdposentc.equals("051")) {
                        slipHead.add(PrinterCommands.getPrintData_Text(value + " /C" + "\n", PrinterCommands.Alignment.LEFT,
                                PrinterCommands.Scale.HEIGHT_DOUBLE, true));
                    } else {
                        slipHead.add(PrinterCommands.getPrintData_Text(value + " /S" + "\n", PrinterCommands.Alignment.LEFT,
                                PrinterCommands.Scale.HEIGHT_DOUBLE, true));
                    }
                } else {
                    slipHead.add(PrinterCommands.getPrintData_Text(value + "\n", PrinterCommands.Alignment.LEFT,
                            PrinterCommands.Scale.HEIGHT_DOUBLE, true));
                }
            } else {
                // This test reads field 0x0E for any key other than 0x12, 0x3b and 0x14, so the
                // map needs that key.
                if (entry.getKey() == (byte) 0x12 || entry.getKey() == (byte) 0x3b
                        || entry.getKey() == (byte) 0x14
                        || ((printData.get((byte) 0x0E)).contains("消费撤销") && entry.getKey() == (byte) 0x10)) {
                    // 0x12、0x3b、0x14 在其他位置打印；消费撤销时不打印授权码(AUTH NO)
                } else {
                    // Remaining fields go through the two-argument form with their label; a code
                    // missing from the label table passes a null label.
                    slipHead.add(PrinterCommands.getPrintData_Text(labels.get(entry.getKey()), value));
                }
            }
        }
        slipHead.add(PrinterCommands.getPrintData_Text("备注(REFERENCE):"));
        if (AppSession.param.stdposentc.equals("051")) {
            // String concatenation with "" turns a null session value into the text null rather
            // than failing.
            slipHead.add(PrinterCommands.getPrintData_Text("AID:", AppSession.Aid + ""));
            slipHead.add(PrinterCommands.getPrintData_Text("ARQC:", AppSession.Arqc + ""));
            slipHead.add(PrinterCommands.getPrintData_Text("TVR", AppSession.Tvr + ""));
            slipHead.add(PrinterCommands.getPrintData_Text("TSI:", AppSession.Tsi + ""));
            slipHead.add(PrinterCommands.getPrintData_Text("ATC:", AppSession.Atc + ""));
        }
        // 打印0x12字段内容
        if (printData.get((byte) 0x12) != null) {
            slipHead.add(PrinterCommands.getPrintData_Text(printData.get((byte) 0x12)));
        }
        slipHead.add(PrinterCommands.getPrintData_Text("-------------------------------\n", PrinterCommands.Alignment.CENTER));
        // 打印0x3b字段内容
        if (printData.get((byte) 0x3b) != null) {
            slipHead.add(PrinterCommands.getPrintData_Text(printData.get((byte) 0x3b)));
            slipHead.add(PrinterCommands.getPrintData_Text("-------------------------------\n", PrinterCommands.Alignment.CENTER));
        }

        slipHead.add(PrinterCommands.getPrintData_Text("持卡人签名(CARDHOLDER SIGNATURE)", ""));
        printCmds.add(slipHead);

        // 打印持卡人签名
        List<byte[]> slipSign = new ArrayList<byte[]>();
        // Without a signature image, a blank text line keeps the space.
        slipSign.add(bitmap != null ? PrinterCommands.getPrintData_Bitmap(bitmap) : PrinterCommands.getPrintData_Text("\n", "\n"));
        printCmds.add(slipSign);

        // 打印本人确认以上交易
        List<byte[]> slipFoot = new ArrayList<byte[]>();
        slipFoot.add(PrinterCommands.getPrintData_Text("本人确认以上交易", ""));
        slipFoot.add(PrinterCommands.getPrintData_Text("同意将其记入本卡账户", ""));
        slipFoot.add(PrinterCommands.getPrintData_Text("I ACKNOWLEDGE SATISFATORY RECEIPT OF RELATIVE GOODS/SERVICES", ""));
        // 22：商户存根，33：持卡人存根
        if (slipType == 22) {
            slipFoot.add(PrinterCommands.getPrintData_Text(printData.get((byte) 0x14) + "  商户存根(MERCHANT COPY)", ""));
        }
        if (slipType == 33) {
            slipFoot.add(PrinterCommands.getPrintData_Text(printData.get((byte) 0x14) + "  持卡人存根(HOLDER COPY)", ""));
        }
        slipFoot.add(PrinterCommands.getPrintData_Text("\n", "\n"));
        printCmds.add(slipFoot);

        sendToPrinter(printCmds);

    }

    /**
     * Joins all groups into one list and then one byte array, so the device receives the whole
     * slip in a single doPrint call.
     */
    private void sendToPrinter(ArrayList<List<byte[]>> printCmds) {
        List<byte[]> printArr = new ArrayList<byte[]>();
        for (List<byte[]> row : printCmds) {
            printArr.addAll(row);
        }
        byte[] printData = HashUtil.sysCopy(printArr);
        try {
            // A true result is the only path to success; false or an exception both end in
            // printFailed.
            if (sdkPrinter.doPrint(printData)) {
                notifyResult(1);
                return;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        notifyResult(0);
    }

    // 1：打印成功，其他：打印失败
    private void notifyResult(int code) {
        if (code == 1) {
            listener.print_success();
        } else {
            listener.printFailed();
        }
    }
}
