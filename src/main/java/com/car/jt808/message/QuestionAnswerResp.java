package com.car.jt808.message;

import com.car.jt808.PacketWriter;

public final class QuestionAnswerResp extends BaseMessage {
    private int questionId;
    public int answerId;
    
    public QuestionAnswerResp(int questionID) {
        super(0x0302);
        this.questionId = questionID;
    }

    @Override
    public final void encodeBody(PacketWriter writer) {
        // Body: the question ID as a dword, then a fixed answer byte of 0.
        writer.writeDword(this.questionId).writeByte(0);
    }

    @Override
    public final String toString() {
        return super.toString() + "\n   questionID:" + this.questionId + ", answerID:0";
    }
}
