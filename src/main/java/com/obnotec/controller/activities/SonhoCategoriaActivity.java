/*
 * Lists every SonhoCategory that SonhoCategory.SonhoCategoryFactory creates, with ids from 1 to
 * getCategoryCount(), and opens SonhoActivity for a tapped row using a shared-element transition
 * on its image. CategoriaAdapter binds the rows, and CategoriaTouchListener catches taps,
 * rebuilding the same "<transition_key>_<position>" name that the adapter gave the row's image.
 * When the SonhoActivity started with request 130 returns, this screen finishes too.
 */
package com.obnotec.controller.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obnotec.R;

import app.database.SonhoCategory;

import java.util.ArrayList;
import java.util.List;

public class SonhoCategoriaActivity extends BaseActivity {
	/**
	 * Assigned in setupRecyclerView; the touch listener reads tapped rows from it.
	 */
	private SonhoCategoriaActivity.CategoriaAdapter adapter;

	/**
	 * Single-view-type adapter holding SonhoCategory items; each row gets the name, the image and
	 * a transition name built from its index.
	 */
	public static class CategoriaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
		private final ArrayList<SonhoCategory> items = new ArrayList<>();
		private Context context;
		public CategoriaAdapter(Context context) { this.context = context; }

		@Override
		public int getItemCount() { return items.size(); }

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
			final SonhoCategory categoria = items.get(i);

			CategoriaViewHolder categoriaHolder = (CategoriaViewHolder) holder;

			// For position 2 the name ends in "_2"; CategoriaTouchListener builds the same string
			// for the Intent and the animation.
			String name = this.context.getString(R.string.transition_key) + "_" + i;
			categoriaHolder.bind(categoria.getName(), categoria.getImageResId(), name);
		}

		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			return new CategoriaViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_sonho_categoria, parent, false));
		}

		@Override
		public int getItemViewType(int position) { return 0; }

		public void addItems(List<SonhoCategory> list) { this.items.addAll(list); }
		public void clearItems() { this.items.clear(); }
		public SonhoCategory getItem(int i) { return items.get(i); }

		private class CategoriaViewHolder extends RecyclerView.ViewHolder {
			private ImageView imageView;
			private TextView valueView;
			private TextView titleView;

			CategoriaViewHolder(View itemView) {
				super(itemView);

				imageView = (ImageView) itemView.findViewById(R.id.image_view);
				titleView = (TextView) itemView.findViewById(R.id.text_view_1);
				valueView = (TextView) itemView.findViewById(R.id.text_view_2);
			}

			/**
			 * Splits str at its last space: the last word goes to valueView and the rest to
			 * titleView. For "A B 10" the value is "10" and the title "A B". A name without a
			 * space gives pos -1, and substring(0, -1) throws StringIndexOutOfBoundsException.
			 */
			public void bind(String str, int imageRes, String transitionName) {
				final int pos = str.lastIndexOf(" ");
				valueView.setText(str.substring(pos + 1, str.length()));
				titleView.setText(str.substring(0, pos));
				imageView.setImageResource(imageRes);

				// Seta a imagem recebida para transição
				ViewCompat.setTransitionName(imageView, transitionName);
			}
		}
	}

	/**
	 * The detector returns true only on a single tap-up, so drags and flings are left to the
	 * RecyclerView.
	 */
	private class CategoriaTouchListener implements RecyclerView.OnItemTouchListener {
		private final GestureDetector gestureDetector = new GestureDetector(SonhoCategoriaActivity.this, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapUp(MotionEvent e) { return true; }
		});

		public CategoriaTouchListener() { }

		@Override
		public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
			final View child = rv.findChildViewUnder(e.getX(), e.getY());
			if (child != null && gestureDetector.onTouchEvent(e)) {
				int position = rv.getChildAdapterPosition(child);
				SonhoCategory categoria = adapter.getItem(position);

				String transitionName = SonhoCategoriaActivity.this.getString(R.string.transition_key)+"_"+position;

				Intent intent = new Intent(SonhoCategoriaActivity.this, SonhoActivity.class);
				intent.putExtra("transition_key", transitionName);
				intent.putExtra("sonCatId", categoria.getCategoryId());

				// Pairs the row's image with its transition name so SonhoActivity can animate it;
				// the same name goes along in the "transition_key" extra.
				ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(SonhoCategoriaActivity.this, Pair.create(child.findViewById(R.id.image_view), transitionName));

				// Request 130 is the code onActivityResult watches for to close this screen.
				ActivityCompat.startActivityForResult(SonhoCategoriaActivity.this, intent, 130, options.toBundle());

				// Returning true intercepts the tap so the RecyclerView does not handle it.
				return true;
			}
			return false;
		}

		@Override
		public void onTouchEvent(RecyclerView rv, MotionEvent e) {}

		@Override
		public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {}
	}

	/**
	 * Ids passed to the factory start at 1: with a count of 3 it creates ids 1, 2 and 3.
	 */
	private void loadCategories() {
		adapter.clearItems();

		List<SonhoCategory> Categorias = new ArrayList<>();
		for (int i = 0; i < SonhoCategory.SonhoCategoryFactory.getCategoryCount(); i++) {
			Categorias.add(SonhoCategory.SonhoCategoryFactory.createCategory(getResources(), i + 1));
		}

		adapter.addItems(Categorias);
		adapter.notifyDataSetChanged();
	}

	public void setupRecyclerView() {
		RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);
		// adapter is assigned here, before the touch listener can read it.
		recyclerView.setAdapter(adapter = new SonhoCategoriaActivity.CategoriaAdapter(this));
		recyclerView.addOnItemTouchListener(new CategoriaTouchListener());
		recyclerView.setLayoutManager(new LinearLayoutManager(this));

		loadCategories();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result from the SonhoActivity opened by a tap closes this screen, whatever its
		// result code.
		if (requestCode == 130) {
			finish();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if (isFloatingWindow()) {
            // Only in floating-window mode, and before super.onCreate, the window gets the
            // dialog_valor dimensions, horizontal centering and 0.6f.
            applyFloatingWindowLayout(R.dimen.dialog_valor_floating_width, R.dimen.dialog_valor_floating_height, Gravity.CENTER_HORIZONTAL, 0.6f);
        }

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sonhocategoria);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setTitle(R.string.txt_novo_sonho);
			toolbar.setNavigationIcon(R.drawable.ic_close_white_24dp);
		}

		setupRecyclerView();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Defers entirely to BaseActivity.
		return super.onOptionsItemSelected(item);
	}
}
