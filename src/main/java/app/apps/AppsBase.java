/*
 * Empty view model subclass that adds nothing to BaseViewModel.
 */
package app.apps;

import app.base.BaseViewModel;

public final class AppsBase extends BaseViewModel {
   public AppsBase() {  //构造函数
   }
}
