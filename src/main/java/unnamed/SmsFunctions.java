package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

//======================================================================
// sms
//======================================================================

public final class SmsFunctions extends BuiltinBase
{
    protected final Datum apply(FunctionRef type, Pair encoded, Environment lexEnv, Environment dynEnv)
    {
        switch (type.offset)
        {
        default:
            throw undefinedFunction(type);
        case 0:
            return sendSms(encoded, lexEnv);
        }
    }

    private static Datum sendSms(Pair cell, Environment lexEnv)
    {
        String address = BuiltinBase.asString(evaluateArg(cell, lexEnv)).value;
        String message = BuiltinBase.asString(evaluateArg(cell.getCdr(), lexEnv)).value;

        try
        {
            try
            {
                MessageConnection conn = (MessageConnection)Connector.open("sms://" + address);

                try
                {
                    TextMessage textMessage = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
                    textMessage.setPayloadText(message);
                    conn.send(textMessage);
                }
                finally
                {
                    // Runs even when sending fails, so the connection is closed on every path once
                    // it is open.
                    conn.close();
                }
            }
            catch (SecurityException ex)
            {
                // A denied permission becomes an IOException, so it reaches the outer catch and
                // surfaces as an ErrorValue like any other I/O failure.
                throw new IOException("SMS sending denied by user");
            }
            return NIL;
        }
        catch (IOException e)
        {
            throw ErrorValue.wrap(e);
        }
    }
}
