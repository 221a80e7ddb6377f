/*
 * Broadcast receiver that looks for a verification code in incoming SMS from known senders and
 * passes it to an optional listener. It decodes each PDU in the intent's "pdus" extra. A message
 * is used only when its sender address ends with an entry of the operator_identify_code_sms_number
 * array.
 */
package com.elvania.crm.listener.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.elvania.crm.util.StringUtils;
import com.elvania.saas.crm.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SMSReceiver
 */
public class SMSReceiver extends BroadcastReceiver {

    private final Logger logger = LoggerFactory.getLogger(SMSReceiver.class);

    /**
     * May stay null when the no-argument constructor is used and no setter is called; a matched
     * code is then dropped without notice.
     */
    private OnReceiverIdentifyCodeListener listener;

    public SMSReceiver() {
    }

    public SMSReceiver(OnReceiverIdentifyCodeListener onReceiverIdentifyCodeListener) {
        listener = onReceiverIdentifyCodeListener;
    }

    public void setOnReceiverIdentifyCodeListener(
            OnReceiverIdentifyCodeListener onReceiverIdentifyCodeListener) {
        listener = onReceiverIdentifyCodeListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Entries are matched as suffixes of the sender address, so a sender number with a longer
        // prefix still matches.
        String[] operator = context.getResources().getStringArray(
                R.array.operator_identify_code_sms_number);
        if (intent != null && intent.getExtras().get("pdus") != null) {
            Object[] pdus = (Object[]) intent.getExtras().get("pdus");
            try {
                for (Object p : pdus) {
                    byte[] pdu = (byte[]) p;
                    SmsMessage message = SmsMessage.createFromPdu(pdu);
                    String content = message.getMessageBody();
                    String senderNumber = message.getOriginatingAddress();
                    logger.debug("sender -> " + senderNumber);
                    // Messages with an empty body or an empty sender are skipped before any
                    // matching.
                    if (!StringUtils.hasLength(content) || !StringUtils.hasLength(senderNumber)) {
                        continue;
                    }
                    for (String sender : operator) {
                        if (senderNumber.endsWith(sender)) {
                            // the code sits between the first ':' and the first space
                            String cs = content.substring(content.indexOf(":") + 1,
                                    content.indexOf(" "));
                            if (listener != null) {
                                listener.onReceiveCode(cs);
                            }
                            // Only the first matching suffix is used, so one message yields at
                            // most one code.
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // Reached on any exception inside the loop, e.g. substring throwing when there is
                // no space or the first space comes before the first ':'. The remaining PDUs of
                // that broadcast are then not read.
                logger.error(ex.toString(), ex);
            }
        }
    }

    public interface OnReceiverIdentifyCodeListener {
        void onReceiveCode(String codeString);
    }

}
