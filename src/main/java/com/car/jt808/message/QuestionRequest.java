/*
 * Decodes a question message into a flag byte, a question ID, the question text and a map from
 * answer ID to answer text. The structured layout reads a dword ID and zero-terminated strings
 * through LiveUrlManager; the other reads a length-prefixed question followed by answers with
 * word-sized lengths. Parsing errors are printed and leave later fields at their defaults.
 */
package com.car.jt808.message;

import pririmex.cn.live.LiveUrlManager;
import com.car.jt808.JtMessage;
import com.car.jt808.PacketReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class QuestionRequest extends BaseMessage {
    public int questionId;
    public String question;
    private boolean isStructured;
    public int flag;
    /**
     * Keyed by answer ID, so a repeated ID keeps only the last text, and toString prints entries
     * in hash order rather than body order.
     */
    public Map<Integer, String> answers = new HashMap<>();

    public QuestionRequest(JtMessage msg, boolean hasStructure) {
        super(msg);
        this.isStructured = hasStructure;
        this.parseBody();
    }

    private void parseBody() {
        try {
            PacketReader reader = new PacketReader(this.body);
            this.flag = reader.readByte();
            if (this.isStructured) {
                this.questionId = reader.readDword();
                this.question = LiveUrlManager.readZeroTerminatedString(reader);
                while (reader.remaining() > 0) {
                    int answerId = reader.readByte();
                    this.answers.put(answerId, LiveUrlManager.readZeroTerminatedString(reader));
                }
            } else {
                // 808 questions have no ID; the answer refers to the question's sequence.
                this.questionId = this.header.seq;
                this.question = reader.readLengthPrefixedString();
                while (reader.remaining() > 0) {
                    int answerId = reader.readByte();
                    int ansSize = reader.readWord();
                    this.answers.put(answerId, reader.readString(ansSize));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final String toString() {
        return super.toString() + String.format(Locale.getDefault(),
                "\n  flag:%d,questionID=%d,question=%s,answerMap:%s", this.flag, this.questionId, this.question, this.answers);
    }
}
