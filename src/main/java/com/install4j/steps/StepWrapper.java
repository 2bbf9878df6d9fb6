/*
 * Adapts a wizard step factory into a node of the sub-view tree. A bare creator is wrapped in a
 * SubViewFactory, and the node's initial title and class come from the factory's instance. Later
 * title requests go to the live sub-view, and child nodes come from the wrapped WizardStep.
 */
package com.install4j.steps;

import com.welneria.internal.gui.subview.SubViewFactory;
import com.welneria.internal.gui.subview.SubViewNode;
import com.welneria.internal.gui.view.ViewSelectorItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

public class StepWrapper extends SubViewNode<WizardStep> {
    public StepWrapper(@NotNull SubViewFactory.Creator<? extends WizardStep> newWizardStepFactory) {
        this(new SubViewFactory(newWizardStepFactory));
    }

    public StepWrapper(@NotNull SubViewFactory<? extends WizardStep> subViewFactory) {
        super(subViewFactory.getInstance().getTitle(), subViewFactory.getInstance().getClass(), subViewFactory);
    }

    @Override
    public String getTitle() {
        return getSubView().getTitle();
    }

    @Override
    public Collection<? extends ViewSelectorItem> getChildren() {
        // The sub-view is cast to WizardStep to reach its children.
        return ((WizardStep)getSubView()).getChildren();
    }
}
