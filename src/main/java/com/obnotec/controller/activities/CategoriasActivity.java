/*
 * Shows the category tree one level at a time in a list, letting the user drill into a category,
 * step back, and either pick a category (returned as the result intent's action) or open it for
 * editing, depending on the subclass. loadHierarchy builds a map from each category id to a list
 * holding that category followed by its children, with key 0 holding the roots. showLevel turns
 * one of those lists into adapter rows through buildItemMap. The list selecionadas is a stack of
 * visited levels, current first, which the back button and the tap listener pop and push. The
 * three nested subclasses fill excludedTypes, extraItems and their own fields before calling
 * super.onCreate, because that call already loads and shows the tree.
 */
package com.obnotec.controller.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.material.appbar.AppBarLayout;
import com.obnotec.R;

import app.accounts.list.CategoryAdapter;
import app.events.EventHub;
import app.core.data.Cor;
import app.billing.CategoryManager;
import com.obnotec.model.types.CategoryType;
import com.obnotec.utils.Analytics;
import com.obnotec.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Atividade base para todas as atividades de categorias
 */
public abstract class CategoriasActivity extends BaseActivity
{
    private View loadingView; // View de carregamento

    /**
     * Made visible by showLevel when the current level produces no adapter rows.
     */
    private View emptyView; // View para lista vazia

    /**
     * Created in setupViews; showLevel clears and refills it on every level change.
     */
    private CategoryAdapter adapter; // Adapter da recyclerview

    /**
     * Chosen once in onCreate; showLevel puts it back at the root level and uses the back arrow on
     * deeper levels.
     */
    private int navigationIconRes; // Icone de navegação

    // Ids das categorias atuais
    private ArrayList<Integer> atuais = new ArrayList<>();

    /**
     * Subclasses use it after super.onCreate to find the title TextView inside the toolbar.
     */
    protected Toolbar toolbar;

    /**
     * Null when the layout has no fab_button; in the base class its menu button opens
     * CategoriaActivity with request 113.
     */
    protected FloatingActionMenu fabMenu;

    // Tipos de categorias a serem excluídos da lista
    protected Set<Character> excludedTypes = new TreeSet<>();

    // Categorias extras
    protected List<CategoryManager.CategoryNode> extraItems = new ArrayList<>();

    // Hierarquia de categorias
    private Map<Integer, List<CategoryManager.CategoryNode>> hierarchy = new TreeMap<>();

    // Pilha dos níveis exibidos, o atual primeiro
    protected ArrayList<Integer> selecionadas = new ArrayList<>();

    // Listener para sincronizacao
    private EventHub.SyncListener syncListener = new EventHub.SyncListener()
    {
        @Override
        public void onEvent(FragmentActivity fragment, Object... args)
        {
            // On a sync event the tree is rebuilt without a preselection, so atuais keeps its
            // current path, and the level on top of the stack is redrawn.
            loadHierarchy(-1);

            showLevel(selecionadas.get(0));
        }
    };

    /**
     * Obtém o layout da atividade
     * @return O resource id do layout
     */
    protected abstract int getLayoutResId();

    /**
     * Verifica se um item da lista está desabilitado
     * @param node {@link CategoryManager.CategoryNode} para conferência
     * @return {@code true} se estiver desabilitado, {@code false} caso contrário
     */
    protected boolean isItemDisabled(CategoryManager.CategoryNode node)
    {
        // By default every row is enabled; AddCategoriasActivity overrides this with its depth
        // rules.
        return false;
    }

    /**
     * Verifica se o item possui a ação de editar
     * @return {@code true} se pode editar, {@code false} caso contrário
     */
    protected abstract boolean isEditable();

    /**
     * Carrega a hierarquia de categorias
     * @param selectedId Id da categoria selecionada, caso haja.
     */
    private void loadHierarchy(int selectedId)
    {
        // Clearing is needed because sync events and editor results reload into the same map.
        hierarchy.clear();

        // Key 0 is the root level; its list holds only children, with no leading node, which is
        // why showLevel starts at index 0 for level 0.
        hierarchy.put(0, new ArrayList<CategoryManager.CategoryNode>());

        CategoryManager mgr = new CategoryManager(this);

        List<CategoryManager.CategoryNode> nodes = mgr.listCategories();

        // Each extra is inserted at the front, so extras come before the stored categories and in
        // reverse order of extraItems.
        for(CategoryManager.CategoryNode extra : extraItems)
            nodes.add(0, extra);

        // Iteration budget for the queue below, since nodes can be requeued. With 3 nodes s starts
        // at 6 and the pre-decrement allows at most 5 passes; nodes still queued when it runs out
        // are not placed under any parent.
        int s = nodes.size() * 2;

        while(!nodes.isEmpty() && (--s > 0))
        {
            CategoryManager.CategoryNode node = nodes.remove(0);

            // Each node gets its own list, with itself first, the first time it is dequeued; when
            // it comes back after a requeue, the existing list is kept, so the node is not added
            // to it twice.
            if(hierarchy.get(node.getCategoryId()) == null)
            {
                List<CategoryManager.CategoryNode> list = new ArrayList<>();

                list.add(node);

                hierarchy.put(node.getCategoryId(), list);
            }

            // A null parent id files the node under root key 0. A parent's list exists only after
            // the parent has been dequeued, so a child seen first, e.g. 5 with parent 2, goes to
            // the back of the queue and is placed on a later pass.
            List<CategoryManager.CategoryNode> parentList = hierarchy.get(node.getParentId() != null ? node.getParentId() : 0);

            if(parentList != null)
                parentList.add(node);
            else
                nodes.add(node);
        }

        // Only positive ids are preselected, so the intent default 0 and the -1 used on reloads
        // skip this. The walk expects the selected id and all its ancestors to be in the map.
        if(selectedId > 0)
        {
            atuais.add(selectedId);

            CategoryManager.CategoryNode parent = hierarchy.get(selectedId).get(0);

            // Collects ancestors upward: 9 whose parent is 4, whose parent is root 1, gives [9, 4,
            // 1], reversed below to [1, 4, 9].
            while(parent.getParentId() != null)
            {
                atuais.add(parent.getParentId());

                parent = hierarchy.get(parent.getParentId()).get(0);
            }

            Collections.reverse(atuais);
        }
    }

    /**
     * Constrói um item para adicionar no adapter
     * @param isExpanded Define se o item está expandido
     * @param node {@link CategoryManager.CategoryNode}
     * @param isDisabled Define se o item está desabilitado
     * @param isSelected Define se o item está selecionado
     * @param hasNext Define se existem itens seguintes de categorias
     * @return Item de dados montado
     */
    private Map<String, Object> buildItemMap(boolean isExpanded, CategoryManager.CategoryNode node, boolean isDisabled, boolean isSelected, boolean hasNext)
    {
        int categoryId = node.getCategoryId();

        String nodeName = node.getName();

        // Expanded rows are the header of the level being shown: id 12 becomes -12 and its name is
        // wrapped in brackets. The tap listener uses the sign to tell the header from children and
        // Math.abs to recover the id.
        if(isExpanded)
        {
            categoryId *= -1;

            nodeName = "[" + nodeName + "]";
        }

        Map<String, Object> item = new HashMap<>();

        item.put("id", categoryId);
        item.put("nome", nodeName);

        // Only root categories get an icon, taken from their order value, and a color;
        // Color.parseColor expects a string such as "#RRGGBB".
        if(node.getParentId() == null)
        {
            item.put("icone", node.getOrder());

            if(node.getColor() != null)
                item.put("cor", Color.parseColor(node.getColor()));
        }
        // The tap listener reads back "id", "next" and "disabled" from this map.
        item.put("next", hasNext);
        item.put("selected", isSelected);
        item.put("disabled", isDisabled);

        return item;
    }

    /**
     * Configura as views desta atividade
     */
    private void setupViews()
    {
        loadingView = findViewById(R.id.loading);
        emptyView = findViewById(R.id.empty_data);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerview);

        if(recyclerView != null)
        {
            adapter = new CategoryAdapter(recyclerView.getContext());

            recyclerView.setAdapter(adapter);

            // Row taps are handled by this single touch listener rather than by click listeners on
            // the rows.
            recyclerView.addOnItemTouchListener(new RecyclerTouchListener());

            recyclerView.setLayoutManager(new LinearLayoutManager(this));

            int bottomPadding = getResources().getDimensionPixelOffset(R.dimen.main_padding_bottom);
            int topPadding = getResources().getDimensionPixelOffset(R.dimen.value_ten);

            recyclerView.setPadding(0, topPadding, 0, bottomPadding);
        }
        fabMenu = (FloatingActionMenu) findViewById(R.id.fab_button);

        if(fabMenu != null)
        {
            ActivityHelper.setupFabMenu(this, fabMenu, 7);

            fabMenu.setOnMenuButtonClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // After the editor returns, result code 100 for request 113 makes
                    // onActivityResult reload the tree.
                    startActivityForResult(new Intent(CategoriasActivity.this, CategoriaActivity.class), 113);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // For request 117, any result other than OK stores the "inBackground" flag, closes this
        // activity and moves the task to the back.
        if(requestCode == 117)
        {
            if (resultCode != Activity.RESULT_OK)
            {
                getSharedPreferences("MeconPreferences", MODE_PRIVATE).edit().putBoolean("inBackground", true).apply();

                finish();

                // Envia o app para o background
                moveTaskToBack(true);
            }
        }

        else if((resultCode == 100) && (requestCode == 113))
        {
            // The editor returned 100, so the tree is rebuilt and the current level redrawn to
            // show the change.
            loadHierarchy(-1);

            showLevel(selecionadas.get(0));
        }
    }

    @Override
    public void onBackPressed()
    {
        // With one entry the stack holds only the starting level, so back leaves the activity.
        // Otherwise the current level is popped and the next is shown: [7, 3, 0] becomes [3, 0]
        // and level 3 is displayed.
        if(selecionadas.size() < 2)
        {
            super.onBackPressed();

            return;
        }
        selecionadas.remove(0);

        showLevel(selecionadas.get(0));
    }

    @Override
    protected void onCreate(Bundle savedInstances)
    {
        boolean isFloating = isFloatingWindow();

        // Floating-window sizing is applied before super.onCreate and setContentView.
        if(isFloatingWindow())
            applyFloatingWindowLayout(R.dimen.dialog_valor_floating_width, R.dimen.dialog_valor_floating_height, 1, 0.6f);

        super.onCreate(savedInstances);

        setContentView(getLayoutResId());

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        if((getSupportActionBar() != null) && (toolbar != null))
        {
            getSupportActionBar().setTitle(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            // A close icon in a floating window, the back arrow otherwise.
            navigationIconRes = isFloating ? R.drawable.ic_close_white_24dp : R.drawable.ic_arrow_back_white_24dp;

            toolbar.setNavigationIcon(navigationIconRes);
        }
        // Must run before the first showLevel, which uses the adapter, emptyView and toolbar.
        setupViews();

        // The preselection comes from the intent, with 0 meaning none. It runs before the restore
        // below, so a restored atuais replaces the path computed here.
        loadHierarchy(getIntent().getIntExtra("categoriaId", 0));

        if(savedInstances != null)
        {
            atuais = savedInstances.getIntegerArrayList("atuais");
            selecionadas = savedInstances.getIntegerArrayList("selecionadas");
        }
        else
            selecionadas.add(0);

        // Shows the top of the stack: root 0 on a fresh start, or the last visited level after a
        // restore.
        showLevel(selecionadas.get(0));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_categorias, menu);

        return true;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        ActivityHelper.onActivityDestroyed(this);

        EventHub.unsubscribe("doSync", this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        ActivityHelper.unregisterSyncReceiver(this);

        EventHub.unsubscribe("doSync", this);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Subscribing here and unsubscribing in onPause limits sync reloads to while the activity
        // is resumed.
        ActivityHelper.registerSyncReceiver(this);

        EventHub.subscribe("doSync", this, syncListener);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Both lists go into the bundle so recreation keeps the visited levels and the highlighted
        // path.
        outState.putIntegerArrayList("atuais", atuais);
        outState.putIntegerArrayList("selecionadas", selecionadas);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        ActivityHelper.notifyLoginExpired(this);

        EventHub.unsubscribe("doSync", this);
    }

    /**
     * Exibe um nível da hierarquia de categorias
     * @param nivel Identificador do nível
     */
    protected void showLevel(int nivel)
    {
        // The adapter is cleared first; an unknown or empty level then goes to onBackPressed,
        // which pops the stack or leaves the activity when only one level is left.
        adapter.clearItems();

        List<CategoryManager.CategoryNode> lista = hierarchy.get(nivel);

        if((lista == null) || (lista.size() == 0))
        {
            onBackPressed();

            return;
        }

        boolean jaSelecionou = false;

        // On a sub-level the list's first node is the category itself, drawn as the expanded
        // header with next set to false. It is marked selected when it is the last id of atuais,
        // that is, the preselected category.
        if(nivel > 0)
        {
            // O primeiro item deve ser o pai
            CategoryManager.CategoryNode item = lista.get(0);

            if((atuais.size() > 0) && (atuais.get(atuais.size() - 1).compareTo(item.getCategoryId()) == 0))
                jaSelecionou = true;

            adapter.addItem(buildItemMap(true, item, isItemDisabled(item), jaSelecionou, false));
        }
        // Children start at index 1 on sub-levels, after the header, and at 0 on the root level,
        // whose list has no leading node.
        int ini = nivel > 0 ? 1 : 0;

        for(int i = ini; i < lista.size(); i++)
        {
            CategoryManager.CategoryNode item = lista.get(i);

            // Only nodes with a non-null type are checked against the exclusion set.
            if((item.getType() != null) && excludedTypes.contains(item.getType()))
                continue;

            boolean selecionado = false;

            // At most one row per level is highlighted: the first child whose id is on the atuais
            // path. With path [1, 4, 9], row 1 is highlighted at the root and row 4 inside level
            // 1.
            if((!jaSelecionou) && (!atuais.isEmpty()))
            {
                for(Integer id : atuais)
                {
                    if((id > 0) && (item.getCategoryId().compareTo(id) == 0))
                    {
                        selecionado = true;
                        jaSelecionou = true;

                        break;
                    }
                }
            }

            // A node's own list holds itself plus its children, so a size above 1 means it can be
            // drilled into.
            boolean hasChildren = hierarchy.get(item.getCategoryId()).size() > 1;

            adapter.addItem(buildItemMap(false, item, isItemDisabled(item), selecionado, hasChildren));
        }
        adapter.notifyDataSetChanged();

        emptyView.setVisibility(adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);

        // The root keeps the icon chosen in onCreate; deeper levels show the back arrow.
        toolbar.setNavigationIcon(nivel == 0 ? navigationIconRes : R.drawable.ic_arrow_back_white_24dp);
    }

    /**
     * Ouvinte de touques na lista de categorias
     */
    private class RecyclerTouchListener implements RecyclerView.OnItemTouchListener
    {
        private final GestureDetector gestureDetector;

        public RecyclerTouchListener()
        {
            // Returning true from onSingleTapUp makes the detector report only completed single
            // taps, so scrolls and long presses reach the list.
            gestureDetector = new GestureDetector(CategoriasActivity.this, new GestureDetector.SimpleOnGestureListener()
            {
                @Override
                public boolean onSingleTapUp(MotionEvent e)
                {
                    return true;
                }
            });
        }

        @Override
        public void onTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
        {
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView recyclerView, MotionEvent motionEvent)
        {
            // Finds the row under the touch point; touches between rows give null.
            View child = recyclerView.findChildViewUnder(motionEvent.getX(), motionEvent.getY());

            if((child != null) && gestureDetector.onTouchEvent(motionEvent))
            {
                int position = recyclerView.getChildAdapterPosition(child);

                // Positions the adapter does not report as categories are ignored.
                if(!adapter.isCategoryPosition(position))
                    return false;

                Map<String, Object> item = adapter.getItemData(position);

                if(item == null)
                    return false;

                // Negative for the header row of the current level.
                final Integer catId = (Integer) item.get("id");

                Boolean hasNext = (Boolean) item.get("next");

                Boolean isDisabled = (Boolean) item.get("disabled");

                // Se nao possui "proximo", e estamos no Gerenciador de categorias
                if(!hasNext && isEditable())
                {
                    // In edit mode a row without children, including the header, opens the editor
                    // with the positive id under request 113.
                    Intent intent = new Intent(CategoriasActivity.this, CategoriaActivity.class);

                    intent.putExtra("catId", Math.abs(catId));

                    startActivityForResult(intent, 113);

                    return true;
                }

                // A non-negative id with children drills down and pushes the level. Otherwise an
                // enabled row returns its positive id as the intent action, e.g. header -12 gives
                // "12", and closes; a disabled row just consumes the tap.
                if((catId >= 0) && hasNext)
                {
                    showLevel(catId);

                    selecionadas.add(0, catId);
                }
                else if(!isDisabled)
                {
                    setResult(Activity.RESULT_OK, new Intent().setAction(String.valueOf(Math.abs(catId))));

                    finish();
                }
                return true;
            }
            // Touches that are not single taps on a row pass through, so the list can scroll.
            return false;
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean b)
        {
        }
    }

    /**
     * Classe que representa a lista para selecionar categorias pai
     */
    public static class AddCategoriasActivity extends CategoriasActivity
    {
        // Identificador da categoria atual
        private int categoriaId;

        // Total de níveis possíveis da categoria pai
        private static int MAX_LEVELS = 2;

        // Nível máximo disponível
        private int maxParentLevel;

        // Identificadores da hierarquia de categoria
        private List<Integer> parentsId;

        @Override
        protected boolean isItemDisabled(CategoryManager.CategoryNode node)
        {
            // A categoria atualmente selecionada permanece habilitada
            if(node.getCategoryId().compareTo(categoriaId) == 0)
                return false;

            // Se o item faz parte da hierarquia, ele deve ser desabilitado
            if((parentsId != null) && parentsId.contains(node.getCategoryId()))
                return true;


            // Otherwise the row is disabled when depth plus maxParentLevel reaches MAX_LEVELS:
            // with maxParentLevel 0, depths 0 and 1 stay enabled; with 1, only depth 0 does.
            return node.getDepth() + maxParentLevel >= MAX_LEVELS;
        }

        @Override
        protected boolean isEditable()
        {
            // Not editable, so taps on rows without children return a selection.
            return false;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            // Filled before super.onCreate, which loads the tree and shows the first level using
            // these.
            excludedTypes.add(CategoryType.SEM_CATEGORIA.getCode());
            excludedTypes.add(CategoryType.TRANSFERENCIA.getCode());

            CategoryManager mgr = new CategoryManager(this);

            int semCategoria = mgr.getCategoryIdByCode(CategoryType.SEM_CATEGORIA.getCode());

            // Root row labeled "none" with the id of the SEM_CATEGORIA category and a color from
            // resources; as an extra item it is shown before the stored categories.
            CategoryManager.CategoryNode node = new CategoryManager.CategoryNode();

            node.setCategoryId(semCategoria);
            node.setName(getString(R.string.txt_nenhuma));
            node.setColor(getResources().getString(R.string.corSemCategoria));

            Cor cor = Cor.Repository.findById(-1);

            // The order used as the row icon is set only when the Cor record is found.
            if(cor != null)
                node.setOrder(cor.getOrder());

            extraItems.add(node);

            // Read before super.onCreate because isItemDisabled runs during the first showLevel;
            // parentsId may be null and is checked there.
            categoriaId = getIntent().getIntExtra("categoriaId", 0);

            maxParentLevel = getIntent().getIntExtra("maxParentLevel", 0);

            parentsId = getIntent().getIntegerArrayListExtra("parentsId");

            super.onCreate(savedInstanceState);

            if(getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(0);

                TextView titleText = (TextView) toolbar.findViewById(R.id.toolbar_title);

                titleText.setText(R.string.txt_selecione_categoria);
            }
            // The picker hides the menu button, so no new category can be started from it.
            fabMenu.setVisibility(View.GONE);

            // Sent only on first creation, not after a restore.
            if(savedInstanceState == null)
                Analytics.sendScreenName(getResources().getString(R.string.screen_categorias_pai));
        }

        @Override
        protected int getLayoutResId()
        {
            return R.layout.activity_recyclerview_with_image;
        }
    }

    /**
     * Classe que representa a lista para selecionar a categoria
     */
    public static class SelectCategoriasActivity extends CategoriasActivity
    {
        @Override
        protected boolean isEditable()
        {
            // Not editable, so tapping a row without children selects it.
            return false;
        }

        /**
         * Exibe o tutorial do menu flutuante
         */
        private void showTutorial()
        {
            FloatingActionMenu fabMenu = (FloatingActionMenu) findViewById(R.id.fab_button);

            if(fabMenu == null)
                return;

            // Density is truncated to an int and at least 1: 2.75 gives 2 and 0.75 gives 1, so the
            // margins below are 40 px at density 2.
            int density = Float.valueOf(getResources().getDisplayMetrics().density).intValue();

            density = density < 1 ? 1 : density;

            RelativeLayout.LayoutParams buttonLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            buttonLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            buttonLP.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

            buttonLP.setMargins(20 * density, 20 * density, 20 * density, 20 * density);

            UiUtils.TutorialFabTarget target = new UiUtils.TutorialFabTarget(fabMenu, getResources());

            ShowcaseView.Builder builder = new ShowcaseView.Builder(this);
            builder.setTarget(target);
            builder.replaceEndButton(R.layout.showcase_custom_buttom);
            builder.withMaterialShowcase();
            builder.setStyle(R.style.CustomShowcaseTheme);
            builder.setContentTitle(getResources().getText(R.string.showcase_title_categorias));
            builder.setContentText(getResources().getText(R.string.showcase_body_categorias));
            // The fixed id lets the ShowcaseView library show this tutorial only once.
            builder.singleShot(605L);

            ShowcaseView showcaseView = builder.build();

            showcaseView.setButtonText(getResources().getText(R.string.showcase_entendi));
            showcaseView.setButtonPosition(buttonLP);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            // Only transfers are excluded, so the SEM_CATEGORIA category stays selectable here.
            excludedTypes.add(CategoryType.TRANSFERENCIA.getCode());

            super.onCreate(savedInstanceState);

            if(getSupportActionBar() != null)
            {
                getSupportActionBar().setTitle(0);

                TextView titleText = (TextView) toolbar.findViewById(R.id.toolbar_title);

                titleText.setText(R.string.txt_selecione_categoria);
            }

            if(savedInstanceState == null)
            {
                // The tutorial and the analytics event run only on first creation, not after a
                // restore.
                showTutorial();

                Analytics.sendScreenName(getResources().getString(R.string.screen_categorias_selecionar));
            }
        }

        @Override
        protected int getLayoutResId()
        {
            return R.layout.activity_recyclerview_with_image;
        }
    }

    /**
     * Classe que representa a lista para edicao de categorias
     */
    public static class EditCategoriasActivity extends CategoriasActivity
    {
        @Override
        protected boolean isEditable()
        {
            // Editable, so tapping a row without children opens the category editor.
            return true;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
            // Both types are hidden before super.onCreate builds the first level.
            excludedTypes.add(CategoryType.SEM_CATEGORIA.getCode());
            excludedTypes.add(CategoryType.TRANSFERENCIA.getCode());

            super.onCreate(savedInstanceState);

            if(getSupportActionBar() != null)
                getSupportActionBar().setTitle(R.string.txt_editar_categorias);

            if(savedInstanceState == null)
                Analytics.sendScreenName(getResources().getString(R.string.screen_categorias_editar));
        }

        @Override
        protected void onResume()
        {
            super.onResume();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

            if(toolbar != null)
            {
                // Desativa a rolagem da toolbar
                AppBarLayout.LayoutParams lp = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();

                // The cast expects the toolbar's parent to be an AppBarLayout; zero scroll flags
                // keep the toolbar fixed while the list scrolls.
                lp.setScrollFlags(0);
            }
        }

        @Override
        protected int getLayoutResId()
        {
            return R.layout.activity_recyclerview;
        }
    }
}
