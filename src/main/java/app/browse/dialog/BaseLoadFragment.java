/*
 * Base fragment that wraps a data load with an empty view showing progress, an error message with
 * a retry button, or nothing. onCreate retains the instance and posts loadData followed by
 * updateViewState to the main loop. The retry button repeats that same pair. onAttach and onDetach
 * connect and disconnect the loader's callback to this fragment, so a subclass that sets loader
 * must implement CdsRequestTask.ResponseListener or the cast fails.
 */
package app.browse.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.widget.ContentLoadingProgressBar;

import app.audio.cache.StreamTypes;
import app.cache.CdsRequestTask;
import app.util3.CallbackTask;

import com.garsavia.R;

public abstract class BaseLoadFragment<Task extends CallbackTask,ActivityCallbackInterface> extends BaseFragment{

    public final static int DEFAULT_FLAG = 0;
	
	public TextView emptyText;
	public ContentLoadingProgressBar progressBar;
	public Button retryButton;
    public Activity activity;
    
    public CdsRequestTask loader;
    /**
     * Never switched on directly: updateViewState first converts it through StreamTypes.toOrdinal
     * and switches on the result.
     */
    public int loadState = 1;
    
    /**
     * Uses the views assigned in onCreateView, so it can run only after that method has.
     */
    public final void updateViewState(){
		switch (StreamTypes.toOrdinal(loadState)) {
            case 0: // loading
                emptyText.setVisibility(View.GONE);
                progressBar.show();
                retryButton.setVisibility(View.GONE);
                break;
            case 1: // failed
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(R.string.error_failed_to_load_data);
                progressBar.hide();
                // hide() alone can leave the bar visible for its minimum show time; GONE removes
                // it at once.
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.VISIBLE);
                break;
            case 2: // loaded
                emptyText.setVisibility(View.GONE);
                progressBar.hide();
                progressBar.setVisibility(View.GONE);
                retryButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

	}

	@Override
	public final void onAttach(Activity activity) {
		this.activity = activity;
		if(loader!=null){
			// Because the instance is retained, the same loader outlives activity recreation, so
			// its callback is pointed back at this fragment on each attach.
			loader.callback = (CdsRequestTask.ResponseListener) this;
		}
		super.onAttach(activity);
	}

	@Override
	public final void onDetach() {
		if(loader!=null){
			// Clears the callback so the loader does not report to a fragment with no activity.
			loader.callback = null;
		}
		super.onDetach();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps this instance, and with it loader and loadState, when the activity is recreated.
		setRetainInstance(true);
		// post the loading request to the main loop
		new Handler().post(new Runnable(){
			@Override
			public void run(){
				loadData();
				updateViewState();
			}
		});
	}

	/**
	 * Start your loader here to fill your fragment with data. The view state is updated afterwards.
	 */
	public abstract void loadData();

	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.empty_view, container, false);
		View emptyView = view.findViewById(android.R.id.empty);
		
		emptyText = (TextView)emptyView.findViewById(R.id.textViewEmpty);
		progressBar = (ContentLoadingProgressBar)emptyView.findViewById(R.id.progressBarLoading);
		// Starts hidden so that only the loading state's show() reveals the bar.
		progressBar.setVisibility(View.GONE);
		retryButton = (Button)emptyView.findViewById(R.id.buttonRetry);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click does nothing unless isActivityAlive returns true.
				if(isActivityAlive()){
					loadData();
					updateViewState();
				}
			}
		});
		// Applies the current loadState to the new views, for example when a retained fragment
		// rebuilds its view after recreation.
		updateViewState();
		return view;
	}
}
