/*
 * Parses a JSON response into an array of Ticket objects. The constructor lets JsonResponse take
 * the raw string, then wraps each element of the "entry" array in its own Ticket. The nested
 * ResponseAdapter hands this constructor to the payment layer under the "TicketList" name. Results
 * reach a PaymentListener typed to TicketList.
 */
package net.talveren.gamelib.payment.shop;

import net.talveren.gamelib.payment.PaymentListener;
import net.talveren.gamelib.payment.internal.JsonResponse;
import net.talveren.gamelib.payment.internal.PaymentResponseAdapter;

import org.json.JSONArray;
import org.json.JSONException;

public class TicketList extends JsonResponse {

    public Ticket[] mTickets;


    public TicketList(String aString) throws JSONException {

        super(aString);

        // This runs only after super(aString), because getEntryArray reads mJson from the parent.
        // A missing or non-array "entry" throws JSONException, so no TicketList is built.
        JSONArray entries = this.getEntryArray();
        int length = entries.length();

        // The array is sized to the entry count, so an empty "entry" yields a zero-length array,
        // not null.
        mTickets = new Ticket[length];

        for (int i=0; i<length; i++) {
            mTickets[i] = new Ticket(entries.getJSONObject(i));
        }
    }

    public final JSONArray getEntryArray() throws JSONException {

        return this.mJson.getJSONArray("entry");
    }

    public Ticket[] getTickets() {

        return mTickets;
    }




    public static class ResponseAdapter extends PaymentResponseAdapter<TicketList> {

        public ResponseAdapter(PaymentListener<TicketList> listener) {

            super("TicketList", listener);
        }


        @Override
        public TicketList toPaymentResponse(String responseJSON) throws JSONException {

            return new TicketList(responseJSON);
        }
    }
}
