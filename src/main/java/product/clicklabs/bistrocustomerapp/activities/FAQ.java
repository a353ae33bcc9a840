package product.clicklabs.bistrocustomerapp.activities;

import android.os.Bundle;

/**
 * The FAQ page: TermsConditions' twin on /get_information section "1".
 */
public class FAQ extends TermsConditions {

    public FAQ() {
        section = "1";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        terms_conditions.setText("FAQ");
    }
}
