package com.tornemex.customer.deliverAll;

import android.app.Activity;

/**
 * The order's rating screen, which receives the recorded review in its extras. The rating screen
 * itself is not part of this project.
 */
public class FoodRatingActivity extends Activity {
}
