package com.car.jt808.message;

import com.car.jt808.PacketWriter;
import com.car.jt808service.service.VendorConfig;

public final class QuestionAnswerResp extends BaseMessage {
    private int questionId;
    public int answerId;
    /** 905 answers carry the question's dword ID, 808 answers the question's sequence word. */
    public boolean is905 = VendorConfig.is905;
    
    public QuestionAnswerResp(int questionID) {
        super(0x0302);
        this.questionId = questionID;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Body: the question ID (905 dword, 808 word), then the answer ID byte.
        if (is905) writer.writeDword(this.questionId); else writer.writeWord(this.questionId);
        writer.writeByte(this.answerId);
    }

    @Override
    public final String toString() {
        return super.toString() + "\n   questionID:" + this.questionId + ", answerID:" + this.answerId;
    }
}
