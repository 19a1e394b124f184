package com.pelrelio.familychat.ui;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

/**
 * Reports reaching the top, and asks for another page when scrolling gets near the bottom.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener{

    /*
        OBS ESSA IMPLEMENTAÇÃO É UM PADRÃO NÃO MEXER/ALTERAR

        RecyclerView.OnScrollListener é um listener especificamente para verificar onde esta
        chegando o final da tela, dependendo do tipo de layout o método permie um verificação
        limpa e facil do fim da lista.
     */

    RecyclerView.LayoutManager layoutManager;
    public abstract void onLoadMore(int page, int totalItemsCount, RecyclerView view);
    public abstract void onReachedTop(RecyclerView view);
    // guardamos quantos elemntos faltavam pra completar o visible++
    private int visibleThreshold = 15;
    // indexs mantedos para verificar se o usuario ta chegando no final
    private int currentPage = 0;
    private int previousTotalItemCount = 0;
    private boolean loading = true;
    // posição no inicio da lista
    private int startingPage = 0;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;

    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        super.onScrolled(view, dx, dy);

        if(this.layoutManager instanceof LinearLayoutManager){
            LinearLayoutManager allManager=(LinearLayoutManager) this.layoutManager;
            // Fires on every scroll callback while findFirstCompletelyVisibleItemPosition() returns 0, not once per arrival, so
            // callers must cope with repeated calls.
            if(allManager.findFirstCompletelyVisibleItemPosition()==0){
                onReachedTop(view);
            }
        }

        // capturo a ultima posição visivel
        int lastVisibleItemPosition = 0;
        // capturo o total de itens ja carrgados na lista
        int totalItemCount = layoutManager.getItemCount();
        // dependendo do layout uso o metodo para ultima posição visivel de cada layout
        if (layoutManager instanceof StaggeredGridLayoutManager) {
            int[] lastVisibleItemPositions = ((StaggeredGridLayoutManager) layoutManager).findLastVisibleItemPositions(null);
            // get maximum element within the list
            lastVisibleItemPosition = findMaxPosition(lastVisibleItemPositions);
        } else if (layoutManager instanceof GridLayoutManager) {
            lastVisibleItemPosition = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
        } else if (layoutManager instanceof LinearLayoutManager) {
            // Reached only by a plain LinearLayoutManager, because its subclass GridLayoutManager
            // is tested first.
            lastVisibleItemPosition = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        }

        // A smaller item count means the list was replaced. Paging restarts, and loading is
        // re-armed only when the list is empty.
        if(totalItemCount<previousTotalItemCount){
            this.currentPage=this.startingPage;
            this.previousTotalItemCount=totalItemCount;
            if(totalItemCount ==0){
                this.loading=true;
            }
        }

        // While loading, the first rise in item count marks the previous request as done.
        if(loading&&(totalItemCount>previousTotalItemCount)){
            loading=false;
            previousTotalItemCount=totalItemCount;
        }

        // With 100 items and a threshold of 15, a request fires once the last visible position
        // passes 85. No further request fires until the count grows.
        if(!loading&&(lastVisibleItemPosition+visibleThreshold)>totalItemCount){
            currentPage++;
            onLoadMore(currentPage,totalItemCount,view);
            loading=true;
        }


    }
    /**
     * Returns the largest entry. An empty array gives 0.
     */
    public int findMaxPosition(int[] positions){
        int current = 0;
        for(int i=0; i<positions.length; i++)
        {
            // If this is the first position, set the current size equal to the value
            //  otherwise, check the value with the current value and change if necessary
            if(i==0)
            {
                current = positions[i];
            } else if(positions[i] > current) {
                //This is a bigger position than our current one
                current = positions[i];
            }
        }

        return current;
    }

    /**
     * ChatFragment also uses this as the step size for its message window.
     */
    public int getVisibleThreshold()
    {
        return visibleThreshold;
    }

    /**
     * Call this when the list is rebuilt, so the tracking starts again from zero.
     */
    public void reset() {
        currentPage = startingPage;
        previousTotalItemCount = 0;
        this.loading = true;
    }
}
