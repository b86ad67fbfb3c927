/*
 * Turns numeric message IDs into readable labels and holds shared constants: a GBK charset, the
 * longest body length and a timestamp format. nameOf is a pure lookup over one switch; every
 * branch assigns a literal or a formatted string, so it never returns null and unknown IDs still
 * get a label.
 */
package com.car.jt808.message;

import com.car.jt808service.service.VendorConfig;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

/**
 * .e.g MsgIdNames.nameOf(0x8300);
 */

public final class MsgIdNames {
    /**
     * Charset.forName throws if GBK is unavailable, and because this runs during class
     * initialisation the whole class would then fail to load.
     */
    public static final Charset gbkCharset = Charset.forName("GBK");
    /**
     * Longest message body, one byte less than VendorConfig.maxMsgLen, e.g. 1024 gives 1023. It is
     * computed once, when this class is first initialised.
     */
    public static final int maxBodyLen = (VendorConfig.maxMsgLen - 1);
    /**
     * Two-digit year, month, day, hour, minute and second with no separators, twelve digits in
     * all.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyMMddHHmmss");

    /**
     * Returns a fixed label per ID; one label can cover several IDs, so a label cannot always be
     * mapped back to a single ID.
     */
    public static String nameOf(int msgId) {
        String name;
        // Java rejects duplicate case labels at compile time, so each ID appears at most once; an
        // ID without a case falls to the default label.
        switch (msgId) {
            case 0x0001:
                name = "TerminalCommonResp";
                break;
            case 0x0002:
                name = "HeartBeatMsg";
                break;
            case 0x0003:
                name = "TerminaLogout";
                break;
            case 0x0100:
                name = "TerminalRegisterMsg";
                break;
            case 0x0102:
                name = "TerminalAuthMsg";
                break;
            // TerminalParamsResp and TerminalParamsSet are both built with 0x0104, which this
            // table names QueryTerminalParamsResp.
            case 0x0104:
                name = "QueryTerminalParamsResp";
                break;
            // 0x0107 is the ID TerminalInfo is built with.
            case 0x0107:
                name = "QueryTerminalAttributesResp";
                break;
            case 0x0200:
                name = "LocationReportMsg";
                break;
            case 0x0201:
                name = "t2p_LocationQueryResp";
                break;
            case 0x0203:
                name = "t2p_LocationReportSupplement";
                break;
            case 0x0301:
                name = "EventReportMsg";
                break;
            case 0x0302:
                name = "QuestionResponseMsg";
                break;
            case 0x0500:
                name = "CarCtrlResp";
                break;
            case 0x0704:
                name = "LocationBatchUploadMsg";
                break;
            case 0x0800:
                name = "MediaUploadInfoMsg";
                break;
            case 0x0801:
                name = "MediaUploadDataMsg";
                break;
            // 0x0802 is the ID MediaSearchReply is built with.
            case 0x0802:
                name = "t2p_QueryPicFileListResp";
                break;
            case 0x0805:
                name = "CameraCaptureResp";
                break;
            // 0x0900 has no statements of its own and falls through, so both IDs give
            // DataPassthroughMsg.
            case 0x0900:
            case 0x8900:
                name = "DataPassthroughMsg";
                break;
            case 0x0F01:
                name = "NewMediaUpload";
                break;
            case 0x1003:
                name = "AVAttributesResp";
                break;
            case 0x1101:
                name = "WojiaLiveResp";
                break;
            // 0x1205 is shared by VideoListReply and VideoListPage, so both map to this label.
            case 0x1205:
                name = "QueryVideoFileListResp";
                break;
            case 0x1206:
                name = "FileUploadResp";
                break;
            case 0x1209:
                name = "LiveChannelRegisterMsg";
                break;
            case 0x120F:
                name = "VideoMonthResp";
                break;
            case 0x1505:
                name = "UploadAudioVideoListMsg";
                break;
            // 0x4040 is the ID CarInfoResp is built with; 0xB040 below carries the matching query
            // label.
            case 0x4040:
                name = "t2p_QueryCarInfoResp";
                break;
            case 0x8001:
                name = "common_resp";
                break;
            case 0x8100:
                name = "TerminalRegisterResp";
                break;
            case 0x8103:
                name = "SetTerminalParamsMsg";
                break;
            case 0x8104:
                name = "QueryTerminalParams";
                break;
            case 0x8105:
                name = "TerminalCtrlMsg";
                break;
            case 0x8106:
                name = "QueryTerminalSpecifyParams";
                break;
            case 0x8107:
                name = "QueryTerminalAttributes";
                break;
            case 0x8201:
                name = "LocationQuery";
                break;
            case 0x8202:
                name = "LocationTraceMsg";
                break;
            case 0x8203:
                name = "AlarmConfirm";
                break;
            case 0x8300:
                name = "TextMsgMsg";
                break;
            case 0x8301:
                name = "EventSetMsg";
                break;
            case 0x8302:
                name = "QuestionSendMsg";
                break;
            case 0x8401:
                name = "SetPhoneBookMsg";
                break;
            case 0x8500:
                name = "CarCtrlMsg";
                break;
            case 0x8600:
                name = "AreaCircleSet";
                break;
            case 0x8601:
                name = "AreaCircleDel";
                break;
            case 0x8602:
                name = "AreaRectSet";
                break;
            case 0x8603:
                name = "AreaRectDel";
                break;
            case 0x8604:
                name = "AreaPolySet";
                break;
            case 0x8605:
                name = "AreaPolyDel";
                break;
            case 0x8800:
                name = "MediaUploadResp";
                break;
            case 0x8801:
                name = "CameraCaptureMsg";
                break;
            case 0x8802:
                name = "StorePicSearchMsg";
                break;
            case 0x8803:
                name = "p2t_QueryMediaUpload";
                break;
            case 0x8B0A:
                name = "p2t_ConfirmAlarm";
                break;
            case 0x8B0B:
                name = "CleanAlarm905";
                break;
            case 0x8B52:
                name = "p2t_CardBlacklistUpdate";
                break;
            case 0x8C01:
                name = "p2t_SecretLabel";
                break;
            case 0x9003:
                name = "Query Video&Audio";
                break;
            // One label names two alternatives, so the label alone does not tell which body layout
            // a 0x9101 message used.
            case 0x9101:
                name = "WojiaLive or StandardLive";
                break;
            case 0x9102:
                name = "Standard Live control";
                break;
            case 0x9105:
                name = "Live status notify";
                break;
            case 0x9201:
                name = "Video Replay";
                break;
            case 0x9202:
                name = "Video Replay Ctrl";
                break;
            case 0x9205:
                name = "QueryVideoFileList";
                break;
            case 0x9206:
                name = "FileUploadMsg";
                break;
            case 0x9207:
                name = "FileUploadControlMsg";
                break;
            case 0x9208:
                name = "AttachUploadMsg";
                break;
            case 0x920F:
                name = "VideoMonthInfo";
                break;
            case 0x9212:
                name = "p2t_AttachUploadFinishResp";
                break;
            case 0x9501:
                name = "KunMingLiveMsg";
                break;
            case 0x9505:
                name = "StoreAudioVideoSearchMsg";
                break;
            case 0x9509:
                name = "p2t_AudioVideoReplay905";
                break;
            case 0x950A:
                name = "p2t_VideoReplayCtrl905";
                break;
            case 0x9F04:
                name = "p2t_CarAlarm";
                break;
            case 0xB040:
                name = "p2t_QueryCarInfo";
                break;
            case 0xF101:
                name = "p2t_ZTDLiveMsg";
                break;
            case 0xF202:
                name = "p2t_RunAppMsg";
                break;
            // %X prints uppercase hex with no prefix or padding: 0xAB12 gives "Unknown
            // msgid:AB12", 0x0012 gives "Unknown msgid:12", and -1 gives "Unknown msgid:FFFFFFFF".
            default:
                name = String.format("Unknown msgid:%X", msgId);
                break;
        }
        return name;
    }
}
