/*
 * Screen side of the shelf presenter: shows the welfare/sign header from a WelfareResult and opens
 * its sign page.
 */
package shelfview;

import welfare.WelfareResult;

/**
 * What the shelf presenter needs from the shelf screen: show the welfare/sign header and open
 * the sign page.
 */
public interface BookShelfView {

    void updateSignInfo(WelfareResult welfare);

    void onSignClick(WelfareResult welfare);
}
