// Stand-in for the billing service that takes a signed order and charges for it. The real service is
// not rebuilt here: this one charges nothing and answers every order as unpaid.
package billing;

public class BillingService {

	public static String pay(String signedOrder) {
		return "unpaid";
	}
}
