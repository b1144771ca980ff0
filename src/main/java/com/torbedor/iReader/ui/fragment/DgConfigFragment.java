/*
 * Shows and edits the debug settings for which server the app talks to: a URL type (huidu,
 * simulate or formal), a simulate configure value, channel, inner version, custom host and a topic
 * mode. initViews binds the widgets and registers the fragment as listener. refreshInfo then
 * pushes the presenter's defaults into the text views and radios. Checking a radio there already
 * fires onCheckedChanged, which writes the choice back to the presenter and toggles layouts. Radio
 * choices are stored on the presenter as they change, while the four text fields are read only on
 * commit and handed to saveConfig, after which the screen closes.
 */
package com.torbedor.iReader.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.vellelor.iReader.dj.zhdu.R;
import com.torbedor.iReader.app.DebugConfig;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.DgConfigPresenter;

public class DgConfigFragment extends BaseFragment<DgConfigPresenter> implements View.OnClickListener, RadioGroup.OnCheckedChangeListener
{
    private TextView urlTypeText;
    private TextView phpBaseText;
    private TextView infoText;
    private View moreConfigTip;

    private View resetButton;
    private View commitButton;

    private RadioButton huiduRadio;
    private RadioButton simulateRadio;
    private RadioButton formalRadio;


    private View simulateConfigLayout;
    private EditText simulateEdit;

    private View channelConfigLayout;
    private EditText channelEdit;

    private View innerVersionLayout;
    private EditText innerVersionEdit;

    private View customHostLayout;
    private EditText customHostEdit;

    private View checkTopicLayout;
    private RadioButton topicDebugRadio;
    private RadioButton topicFormalRadio;
    public DgConfigFragment()
    {
        super();
        // The presenter is created in the constructor, so mPresenter and its default values
        // already exist when onViewCreated calls refreshInfo.
        setPresenter(new DgConfigPresenter(this));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.activity_dgconfig, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // initViews must run first: refreshInfo writes into the views it looks up, and the group
        // listeners it registers are what react to the radios refreshInfo checks.
        initViews();
        refreshInfo();
    }

    @Override
    public void assembleToolbar()
    {
        mToolbar.setTitle("DG环境配置");
    }

    private void initViews()
    {
        urlTypeText = (TextView) findViewById(R.id.current_urltype);
        phpBaseText = (TextView) findViewById(R.id.current_php_base);
        phpBaseText.getPaint().setFlags(4);
        infoText = (TextView) findViewById(R.id.current_info);

        moreConfigTip = findViewById(R.id.more_config_tip);
        resetButton = findViewById(R.id.reset_commit);
        commitButton = findViewById(R.id.dg_commit);
        commitButton.setOnClickListener(this);
        // The tip works as a button; clicking it reveals the hidden channel, inner version, custom
        // host and topic sections.
        moreConfigTip.setOnClickListener(this);
        resetButton.setOnClickListener(this);

        RadioGroup group = ((RadioGroup) findViewById(R.id.switch_group));
        this.huiduRadio = ((RadioButton) findViewById(R.id.switch_huidu));
        this.simulateRadio = ((RadioButton) findViewById(R.id.switch_simulate));
        this.formalRadio = ((RadioButton) findViewById(R.id.switch_formal));
        // Both radio groups report to the same onCheckedChanged, which tells them apart only by
        // the checked button id.
        group.setOnCheckedChangeListener(this);


        simulateConfigLayout = findViewById(R.id.simulate_confiture_layout);
        simulateEdit = (EditText) findViewById(R.id.simulate_configure_edit);

        channelConfigLayout = findViewById(R.id.channel_confiture);
        channelEdit = (EditText) findViewById(R.id.channnel_configure_edit);

        innerVersionLayout = findViewById(R.id.inner_version_config);
        innerVersionEdit = (EditText) findViewById(R.id.inner_version_edit);

        customHostLayout = findViewById(R.id.custom_host);
        customHostEdit = (EditText) findViewById(R.id.custom_host_edit);

        checkTopicLayout = findViewById(R.id.check_topic_layout);
        topicDebugRadio = (RadioButton) findViewById(R.id.check_topic_debug);
        topicFormalRadio = (RadioButton) findViewById(R.id.check_topic_fomal);
        RadioGroup gp = (RadioGroup) findViewById(R.id.check_topic_group);
        gp.setOnCheckedChangeListener(this);
    }


    private void refreshInfo()
    {
        // An empty or null host hides the line entirely instead of showing blank text.
        if (TextUtils.isEmpty(mPresenter.defaultHost))
        {
            phpBaseText.setVisibility(View.GONE);
        }
        else
        {
            // 目标地址
            phpBaseText.setText(mPresenter.defaultHost);
        }
        // 当前包信息
        infoText.setText("渠道：" + mPresenter.defaultChannel + "，内部版本号：" + mPresenter.defaultVersion);
        // 地址选择
        String urlText = mPresenter.labels.get(mPresenter.defaultUrlType);
        // The label is looked up in presenter.labels by the url type, and only type 2 appends the
        // configure value after the channel-number suffix. For example, type 2 with configure
        // value 5 shows the simulate label, the suffix and 5. A type outside 1 to 3 checks no
        // radio, so no layout is toggled.
        switch (mPresenter.defaultUrlType)
        {
            case 1:
                huiduRadio.setChecked(true);
                break;
            case 2:
                simulateRadio.setChecked(true);
                urlText += "，通道号：" + mPresenter.defaultConfigure;
                break;
            case 3:
                formalRadio.setChecked(true);
                break;
        }
        urlTypeText.setText(urlText);

        // 选题调试
        switch (DebugConfig.topicType)
        {
            // Topic mode is read from the global DebugConfig, not the presenter. Values 1 and 3
            // check the matching radio, which through onCheckedChanged copies the same value into
            // mPresenter.topic; any other value leaves both radios unchecked.
            case 1:
                topicDebugRadio.setChecked(true);
                break;
            case 3:
                topicFormalRadio.setChecked(true);
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId)
    {
        // Nothing is saved here: url type ids set mPresenter.defaultUrlType to 1, 2 or 3, and
        // topic ids set mPresenter.topic to 1 or 3.
        switch (checkedId)
        {
            case R.id.switch_huidu:
                mPresenter.defaultUrlType = 1;
                simulateConfigLayout.setVisibility(View.GONE);
                // The custom host row comes back for huidu only once the extra sections were
                // expanded, which shows as the tip being GONE.
                if (moreConfigTip.getVisibility() == View.GONE)
                {
                    customHostLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.switch_simulate:
                mPresenter.defaultUrlType = 2;
                // Only the simulate type shows the configure input.
                simulateConfigLayout.setVisibility(View.VISIBLE);
                if (moreConfigTip.getVisibility() == View.GONE)
                {
                    customHostLayout.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.switch_formal:
                mPresenter.defaultUrlType = 3;
                simulateConfigLayout.setVisibility(View.GONE);
                // Formal hides the custom host row even when the extra sections are expanded.
                customHostLayout.setVisibility(View.GONE);
                break;
            case R.id.check_topic_debug:
                mPresenter.topic = 1;
                break;
            case R.id.check_topic_fomal:
                mPresenter.topic = 3;
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view == commitButton)
        {
            // All four fields are passed as typed, empty strings included, even when their layouts
            // are hidden; the fragment closes right after.
            mPresenter.saveConfig(simulateEdit.getText().toString(), channelEdit.getText().toString(), innerVersionEdit.getText().toString(), customHostEdit.getText().toString());
            finish();
        }
        else if (view == resetButton)
        {
            // Reset reads none of the fields before closing.
            mPresenter.resetConfig();
            finish();
        }
        else if (view == moreConfigTip)
        {
            // Hiding the tip is also the flag onCheckedChanged checks before showing the custom
            // host row, so later huidu or simulate choices keep that row visible.
            moreConfigTip.setVisibility(View.GONE);
            channelConfigLayout.setVisibility(View.VISIBLE);
            innerVersionLayout.setVisibility(View.VISIBLE);
            customHostLayout.setVisibility(View.VISIBLE);
            checkTopicLayout.setVisibility(View.VISIBLE);
        }
    }
}
