/*
 * Shows a loading screen with a ball animation and a progress text while the presenter loads a
 * plugin, and swaps to a tappable error view on failure. The url reaches the fragment through its
 * arguments bundle. Tapping the error view restarts the animation and calls loadPlugin again with
 * the url that was passed to showError.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.LoadPluginPresenter;

public class LoadPluginFragment extends BaseFragment<LoadPluginPresenter>
{
    private TextView progressText;
    private View errorView;
    private BallProgressBar progressBar;

    public static LoadPluginFragment newInstance(String url)
    {
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        // The url is stored in the arguments under the key "url".
        return newInstance(bundle);
    }

    public static LoadPluginFragment newInstance(Bundle bundle)
    {
        LoadPluginFragment fragment = new LoadPluginFragment();
        // Copied into a fresh Bundle, so later puts or removes on the caller's bundle do not
        // change the arguments.
        Bundle args = new Bundle();
        args.putAll(bundle);
        fragment.setArguments(args);
        return fragment;
    }

    public LoadPluginFragment()
    {
        super();
        setPresenter(new LoadPluginPresenter(this));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pluginfragment_layout, null);
        progressBar = (BallProgressBar) view.findViewById(R.id.loading_progressBar);
        progressBar.startBallAnimation();

        progressText = (TextView) view.findViewById(R.id.progress);
        errorView = view.findViewById(R.id.error);
        return view;
    }

    public void setProgress(String percentage)
    {
        // Skips the update when the view is not built yet, such as progress reported before
        // onCreateView.
        if (progressText != null)
        {
            progressText.setText(percentage);
        }
    }

    public void showError(final String url)
    {
        progressBar.setVisibility(View.GONE);
        progressBar.stopBallAnimation();
        errorView.setVisibility(View.VISIBLE);
        // Each call replaces the click listener, so a retry always uses the url from the latest
        // failure.
        errorView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                errorView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                progressBar.startBallAnimation();
                mPresenter.loadPlugin(url);
            }
        });
    }
}
