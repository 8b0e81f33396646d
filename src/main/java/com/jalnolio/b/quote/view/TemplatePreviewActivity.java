/*
 * Shows a read-only preview of a quote template as an expandable list of rooms and their items,
 * with the template name in a list header. It opens in one of two ways. With a template id and
 * note, the detail is fetched through QuoteManager behind a progress bar. With a ready
 * TemplateDetail, it is shown at once. The field templateDetail is the shared state that bindData
 * pushes into the header and TemplatePreviewAdapter, and the edit button hands it to
 * TemplateEditorActivity.
 */
package com.jalnolio.b.quote.view;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalnolio.b.R;
import com.jalnolio.b.quote.manager.QuoteManager;
import com.jalnolio.b.quote.model.TemplateDetail;
import com.jalnolio.common.SimpleListener;
import com.jalnolio.common.view.BaseActivity;
import com.jalnolio.common.view.NiftyProgressBar;
import com.jalnolio.common.view.PinnedHeaderExpandableListView;
import com.jalnolio.hive.util.ToastUtil;

public class TemplatePreviewActivity extends BaseActivity {
	ImageView ivBack, ivSave, ivCommit, ivEditor, ivSelected;
	TextView tvTitle;
	PinnedHeaderExpandableListView expList;
	TextView tvQuoteName, tvCost;
	TemplatePreviewAdapter adapter;
	View budgetHeader, editorHeader;
	NiftyProgressBar bar;
	TemplateDetail templateDetail;
	String templateId;
	String note;
	
	/**
	 * Entry for a stored template: templateId drives the fetch in initData and keeps the edit
	 * button visible, and note is later forwarded unchanged to the editor.
	 */
	public static void start(Context context, String templateId, String note) {
		Intent intent = new Intent(context, TemplatePreviewActivity.class);
		intent.putExtra("templateId", templateId);
		intent.putExtra("note", note);
		context.startActivity(intent);
	}
	
	/**
	 * Entry for an in-memory detail: no templateId is passed, so initData hides the edit button
	 * and binds the detail without a fetch.
	 */
	public static void start(Context context, TemplateDetail template) {
		Intent intent = new Intent(context, TemplatePreviewActivity.class);
		intent.putExtra("templateDetail", template);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.b_activity_preview);
		
		// initData uses expList, ivEditor and bar created by initWidget, so this order must hold;
		// listeners are wired last.
		initWidget();
		initData();
		initListener();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 1000 with result code 1001 and a non-null detail replaces the current
		// one; any other result leaves the preview as it was.
		if(requestCode == 1000 && resultCode == 1001) {
			if(data != null) {
				templateDetail = (TemplateDetail) data.getSerializableExtra("templateDetail");
				//必须绑定一次数据，因为更换了模板信息，所以。
				if(templateDetail != null) {
					bindData();
				}
			}
		}
	}
	
	@Override
	public void initWidget() {
		ivBack = (ImageView) findViewById(R.id.ivBack);
		tvTitle = (TextView) findViewById(R.id.tvTitle);
		ivEditor = (ImageView) findViewById(R.id.ivEditor);
		ivSave = (ImageView) findViewById(R.id.ivSave);
		ivCommit = (ImageView) findViewById(R.id.ivCommit);
		ivSelected = (ImageView) findViewById(R.id.ivSelected);
		expList = (PinnedHeaderExpandableListView) findViewById(R.id.expList);
		
		ivSave.setVisibility(View.INVISIBLE);
		ivCommit.setVisibility(View.INVISIBLE);
		ivEditor.setVisibility(View.VISIBLE);
		ivSelected.setVisibility(View.INVISIBLE);
		
		tvTitle.setText("报价模板");
		editorHeader = getLayoutInflater().inflate(R.layout.b_view_quote_name_header, null);
		expList.addHeaderView(editorHeader);
		expList.addHeaderView(getLayoutInflater().inflate(R.layout.b_view_gray_header, null));
		tvQuoteName = (TextView) editorHeader.findViewById(R.id.tvQuoteName);
		bar = NiftyProgressBar.newInstance(this).withMessage("正在加载...");
	}

	@Override
	public void initListener() {
		ivBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivEditor.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				TemplateEditorActivity.start(TemplatePreviewActivity.this, templateDetail, note);
			}
		});
	}

	@Override
	public void initData() {
		templateId = getIntent().getStringExtra("templateId");
		note = getIntent().getStringExtra("note");
		templateDetail = (TemplateDetail) getIntent().getSerializableExtra("templateDetail");
		
		// The pinned header reuses the group row layout, inflated with expList as parent but not
		// attached, so configureHeader finds the same ids as in group rows.
		expList.setHeaderView(getLayoutInflater().inflate(R.layout.b_item_quote_preview_group, expList, false));
		adapter = new TemplatePreviewAdapter(this, expList);
		expList.setAdapter(adapter);
		
		if(TextUtils.isEmpty(templateId)) {
			//没有模板id时隐藏编辑按钮。
			ivEditor.setVisibility(View.GONE);
		}
		//预览数据可能有多种来源，故分开处理。
		if(templateDetail != null) {
			//直接显示
			bindData();
		}else {
			//加载数据
			bar.show();
			QuoteManager.getInstance().getTemplateDetail(templateId, new SimpleListener<TemplateDetail>() {
				@Override
				public void onFinish(TemplateDetail result) {
					// The dialog is dismissed only while the activity is alive and it is still
					// showing, so a late callback after finish() leaves it alone.
					if(!isFinishing() && bar != null && bar.isShowing()) {
						bar.dismiss();
					}
					templateDetail = result;
					bindData();
				}
				@Override
				public void onError(String error) {
					if(!isFinishing() && bar != null && bar.isShowing()) {
						bar.dismiss();
					}
					ToastUtil.showLongToast(TemplatePreviewActivity.this, error);
				}
			});
		}
	}

	/**
	 * Needs templateDetail to be non-null; setData triggers the adapter's refresh, so the list
	 * redraws with the new rooms.
	 */
	public void bindData() {
		/**显示模板名称*/
		tvQuoteName.setText(templateDetail.template.name);
		adapter.setData(templateDetail.rooms);
	}
}
