package browse;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.browse.dialog.BaseFragment;
import app.browse.dialog.MixedContentAdapter;
import app.content.BrowseNode;
import app.content.Clip;
import app.content.Container;
import app.content.Media;
import app.content.MediaQuery;

import com.garsavia.App;
import com.garsavia.R;
import com.garsavia.ui.BrowseCDSActivity;
import com.garsavia.ui.video.VideoDetailsActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the results of one search, read from the media index under the "requestId" argument, in
 * the order of their categories, each row labelled with its category. A "category" argument keeps
 * only that category. A container opens in the browse screen, a video in its details.
 */
public class CdsResultsFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    /**
     * Status of the list, with the values of Entity.status: 2 shows the results, 4 tells that the
     * search failed.
     */
    public int mode = 2;

    public String requestId;

    public String category;

    public ListView listView;

    public TextView messageView;

    public ArrayList<BrowseNode> results = new ArrayList<>();

    /**
     * Labels each row with its category in place of an item count.
     */
    public static final class ResultsAdapter extends MixedContentAdapter {

        public ResultsAdapter(FragmentActivity activity, List<BrowseNode> data) {
            super(activity, data, null);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = super.getView(position, convertView, parent);
            BrowseNode item = items.get(position);
            if (item.type != null) {
                ViewHolder holder = (ViewHolder) row.getTag();
                holder.subtitle.setVisibility(View.VISIBLE);
                holder.subtitle.setText(item.type.labelRes);
            }
            return row;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestId = getArguments().getString("requestId");
        category = getArguments().getString("category");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.browse_mixed, container, false);
        listView = (ListView) v.findViewById(android.R.id.list);
        View empty = v.findViewById(android.R.id.empty);
        listView.setEmptyView(empty);
        listView.setOnItemClickListener(this);
        messageView = (TextView) empty.findViewById(R.id.textViewEmpty);
        empty.findViewById(R.id.progressBarLoading).setVisibility(View.GONE);
        empty.findViewById(R.id.buttonRetry).setVisibility(View.GONE);
        refresh();
        return v;
    }

    /**
     * Shows the results held for requestId, or, in mode 4, the failure message.
     */
    public final void refresh() {
        if (listView == null) {
            return;
        }
        results.clear();
        if (mode != 4) {
            MediaQuery query = (MediaQuery) App.instance.mediaIndex.getObject(requestId);
            if (query != null && query.children != null) {
                for (MediaQuery.CategoryGroup group : query.children) {
                    if (category == null || category.equals(group.category.toString())) {
                        results.addAll(group.items);
                    }
                }
            }
        }
        listView.setAdapter(new ResultsAdapter(getActivity(), results));
        messageView.setText(mode == 4 ? R.string.failed_to_load_content : R.string.empty);
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (isActivityGone()) {
            return;
        }
        BrowseNode node = results.get(position);
        if (node instanceof Clip) {
            startActivity(VideoDetailsActivity.createContainerIntent(getActivity(), new Container((Clip) node)));
        } else {
            Container container = node instanceof Container ? (Container) node : new Container((Media) node);
            Intent intent = new Intent(getActivity(), BrowseCDSActivity.class);
            intent.setAction("BROWSE_ID");
            intent.putExtra("containerId", container.id);
            intent.putExtra("container", container.toBundle());
            startActivity(intent);
        }
    }
}
