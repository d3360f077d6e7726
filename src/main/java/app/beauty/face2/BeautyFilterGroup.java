/*
 * Runs a fixed graph of GL filter passes over one input texture and returns the index reported by
 * the graph's output node. buildGraph creates eight directional blurs, several helper passes and
 * two eye passes at fractions of the base size, then links them through the inherited chain.
 * process feeds the raw texture into the graph's two entry nodes, draws every chain and returns
 * the index stored by the output node's finish listener. resize gives each pass new bounds, and
 * updateSizes sets blur step sizes from the blur bounds and the optional faceRect, so it must run
 * after any bounds change.
 */
package app.beauty.face2;

import android.graphics.RectF;

import app.gl.effect2.Bounds;
import app.gl.effect2.GlFilter;
import app.filter.face.FilterChainHolder;
import app.gl.filter.DirectionalBlurFilter;
import app.gl.filter.EpsilonFilter;
import app.gl.filter.PassFilterA;
import app.gl.filter.PassFilterB;
import app.gl.filter.PassFilterC;
import app.gl.filter.TexelStepFilter;

import java.util.ArrayList;
import java.util.List;

public class BeautyFilterGroup extends FilterChainHolder {
    /**
     * First node of the graph: process puts the raw input into its slot 0, and it runs at a
     * quarter of the base size.
     */
    public TexelStepFilter correctionFilter;

    // Blur passes
    public List<DirectionalBlurFilter> filterChain = new ArrayList<>(10);

    /**
     * Holds passA, epsilonFilter and passB at full size; only resize reads this list, while
     * buildGraph links the passes directly.
     */
    public List<GlFilter> secondaryFilters = new ArrayList<>(5);
    /**
     * Holds passC at quarter size, also read only by resize.
     */
    public List<GlFilter> tertiaryFilters = new ArrayList<>(2);

    /**
     * Gets the raw input at slot 0 from process and passC's result at slot 1; it is built with 2,
     * the same as its number of inputs.
     */
    public GlFilter stageOne;
    /**
     * Output node of the graph; it is built with 3 and is fed at 0 by stageOne, at 1 by
     * leftEyeWarp and at 2 by rightEyeWarp.
     */
    public GlFilter stageThree;
    /**
     * Both eye passes run one after the other after stageOne, at intensities 100 and 50.
     */
    public GaussianBlurProgram leftEyeWarp;
    public GaussianBlurProgram rightEyeWarp;

    /**
     * Null means the full blur bounds are used; only updateSizes reads it, so a new value takes
     * effect at the next resize.
     */
    public RectF faceRect = null;

    /**
     * Starts at -1 and is written only by the output node's finish listener.
     */
    public int resultIndex = -1;

    private void setResultIndex(int index) {
        this.resultIndex = index;
    }


    public BeautyFilterGroup(Bounds bounds) {
        super(null, bounds);
        buildGraph(bounds);
    }

    public final void buildGraph(Bounds baseBounds) {
        // Scales 0.25, 0.3 and 0.125 of the base; resize builds the same three scales, so both
        // places must change together.
        Bounds quarterBounds = new Bounds(baseBounds, 0.25F);
        Bounds eigthBounds = new Bounds(baseBounds, 0.3F);
        Bounds sixteenBounds = new Bounds(baseBounds, 0.125F);

        // Eight blurs built alike at 0.125 scale; their order in filterChain matters because
        // updateSizes gives even indexes (blurOne, blurThree, ...) a blur width and odd indexes a
        // blur height.
        DirectionalBlurFilter blurOne = new DirectionalBlurFilter(null, sixteenBounds,
                "rkogjtnv", "gliqrwys");
        DirectionalBlurFilter blurTwo = new DirectionalBlurFilter(null, sixteenBounds,
                "rkogjtnv", "gliqrwys");
        DirectionalBlurFilter blurThree = new DirectionalBlurFilter(null, sixteenBounds,
                "rkogjtnv", "gliqrwys");
        DirectionalBlurFilter blurFour = new DirectionalBlurFilter(null, sixteenBounds,
                "rkogjtnv", "gliqrwys");
        DirectionalBlurFilter blurFive = new DirectionalBlurFilter(null, sixteenBounds,
                "rkogjtnv", "gliqrwys");
        DirectionalBlurFilter blurSix = new DirectionalBlurFilter(null, sixteenBounds,
                "rkogjtnv", "gliqrwys");
        DirectionalBlurFilter blurSeven = new DirectionalBlurFilter(null, sixteenBounds,
                "rkogjtnv", "gliqrwys");
        DirectionalBlurFilter blurEight = new DirectionalBlurFilter(null, sixteenBounds,
                "rkogjtnv", "gliqrwys");
        this.filterChain.add(blurOne);
        this.filterChain.add(blurTwo);
        this.filterChain.add(blurThree);
        this.filterChain.add(blurFour);
        this.filterChain.add(blurFive);
        this.filterChain.add(blurSix);
        this.filterChain.add(blurSeven);
        this.filterChain.add(blurEight);
        // Must run after the list is filled, since it reads the first blur's bounds and does
        // nothing on an empty list.
        this.updateSizes();

        TexelStepFilter initialStep = new TexelStepFilter(null, quarterBounds);
        this.correctionFilter = initialStep;
        PassFilterA passA = new PassFilterA(null, baseBounds);
        EpsilonFilter epsilonFilter = new EpsilonFilter(null, baseBounds);
        epsilonFilter.setEps(0.015F);
        PassFilterB passB = new PassFilterB(null, baseBounds);
        PassFilterC passC = new PassFilterC(null, quarterBounds);

        this.secondaryFilters.add(passA);
        this.secondaryFilters.add(epsilonFilter);
        this.secondaryFilters.add(passB);
        this.tertiaryFilters.add(passC);

        this.stageOne = new GlFilter(2);
        this.stageOne.initShaderFromDir(null, "shader/base/mtxfndgy", "shader/beauty/plsugcmd", "");
        this.stageOne.applyBounds(baseBounds, false);

        this.stageThree = new GlFilter(3);
        this.stageThree.initShaderFromDir(null, "shader/base/mtxfndgy", "shader/beauty/dzkjhuxr", "");
        this.stageThree.applyBounds(baseBounds, false);

        this.leftEyeWarp = new GaussianBlurProgram(null, eigthBounds);
        this.leftEyeWarp.setIntensity(100.0F);
        this.rightEyeWarp = new GaussianBlurProgram(null, eigthBounds);
        this.rightEyeWarp.setIntensity(50.0F);

        // appendNodeAt's number names which input of the target a chain feeds, e.g. passC is fed
        // at 0 from firstFilter, at 1 through blurSix and blurFive from epsilonFilter, and at 2
        // through blurEight and blurSeven from passB.
        TexelStepFilter firstFilter = this.correctionFilter;
        chain.startChain(firstFilter).appendNode(blurFour).appendNode(blurThree).appendNodeAt(epsilonFilter, 0);
        chain.startChain(blurThree).appendNodeAt(passB, 0);
        chain.startChain(firstFilter).appendNode(passA).appendNode(blurTwo).appendNode(blurOne).appendNodeAt(epsilonFilter, 1);
        chain.startChain(epsilonFilter).appendNodeAt(passB, 1);
        chain.startChain(firstFilter).appendNodeAt(passC, 0);
        chain.startChain(epsilonFilter).appendNode(blurSix).appendNode(blurFive).appendNodeAt(passC, 1);
        chain.startChain(passB).appendNode(blurEight).appendNode(blurSeven).appendNodeAt(passC, 2);
        chain.startChain(passC).appendNodeAt(this.stageOne, 1);
        chain.startChain(this.stageOne).appendNode(this.leftEyeWarp).appendNode(this.rightEyeWarp);
        chain.startChain(this.stageOne).appendNodeAt(this.stageThree, 0);
        chain.startChain(this.leftEyeWarp).appendNodeAt(this.stageThree, 1);
        chain.startChain(this.rightEyeWarp).appendNodeAt(this.stageThree, 2);
        // process installs its finish listener on this node.
        chain.setOutputNode(this.stageThree);
    }

    public void resize(int width, int height) {
        // Correction and tertiary filters get 0.25, eye passes get 0.3, blurs get 0.125, and
        // both stages and secondary filters get full size.
        Bounds baseBounds = new Bounds(width, height);
        Bounds half = new Bounds(baseBounds, 0.25F);
        Bounds fourth = new Bounds(baseBounds, 0.3F);
        Bounds eighth = new Bounds(baseBounds, 0.125F);
        if (this.correctionFilter != null) {
            this.correctionFilter.setBounds(half);
        }
        if (this.stageThree != null) {
            this.stageThree.setBounds(baseBounds);
        }
        if (this.stageOne != null) {
            this.stageOne.setBounds(baseBounds);
        }
        if (this.leftEyeWarp != null) {
            this.leftEyeWarp.setBounds(fourth);
        }
        if (this.rightEyeWarp != null) {
            this.rightEyeWarp.setBounds(fourth);
        }

        for (GlFilter filter : this.filterChain) {
            filter.setBounds(eighth);
        }
        // Runs right after the blurs get new bounds, since it derives their step sizes from the
        // first blur's bounds.
        this.updateSizes();

        for (GlFilter overlay : this.secondaryFilters) {
            overlay.setBounds(baseBounds);
        }

        for (GlFilter overlay : this.tertiaryFilters) {
            overlay.setBounds(half);
        }
    }

    /**
     * Only stageOne and correctionFilter take the raw texture; every other node gets its input
     * through the chain. If the listener does not fire during drawChains, the previous resultIndex
     * is returned, which is -1 before any call.
     */
    public int process(int inputTexture) {
        this.stageOne.addTexture(0, inputTexture);
        this.correctionFilter.addTexture(0, inputTexture);
        this.chain.outputNode.setOnFinishListener(index -> this.setResultIndex(index));
        this.chain.drawChains(0.0F);
        return this.resultIndex;
    }

    public final void updateSizes() {
        if (this.filterChain.isEmpty()) {
            return;
        }

        // Every blur shares one scale, so the first blur's bounds stand for all of them.
        Bounds bounds = this.filterChain.get(0).getBounds();
        int effectiveWidth = bounds.width;
        int effectiveHeight = bounds.height;

        // Example: faceRect width 0.5 turns a 2880-wide blur into 1440, and the (int) cast
        // truncates any fraction.
        if (this.faceRect != null) {
            effectiveWidth = (int) ((float) effectiveWidth * this.faceRect.width());
            effectiveHeight = (int) ((float) effectiveHeight * this.faceRect.height());
        }

        // Factor = size / 720 / 2, clamped below at 1: a 180 by 320 blur gives 0.125 and 0.22,
        // both raised to 1.0, while a height of 2880 gives 2.0.
        float avgSize = (float) effectiveWidth / 720.0F / 2.0F;
        float heightFactor = (float) effectiveHeight / 720.0F / 2.0F;

        // sizeX comes from the height factor and goes to setBlurWidth on even indexes; sizeY comes
        // from the width factor and goes to setBlurHeight on odd indexes.
        float sizeX = Math.max(heightFactor, 1.0F);
        float sizeY = Math.max(avgSize, 1.0F);

        for (int i = 0; i < this.filterChain.size(); ++i) {
            if (Math.floorMod(i, 2) == 0) {
                this.filterChain.get(i).setBlurWidth(sizeX);
            } else {
                this.filterChain.get(i).setBlurHeight(sizeY);
            }
        }
    }
}
