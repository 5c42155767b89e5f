/*
 * Creates a new AuthConnectBottomSheet each time it is invoked, so no instance is shared between
 * calls.
 */
package cool.blaster.ui.profile

import cool.blaster.ui.widget.bottom_sheet.AuthConnectBottomSheet

public object ProfileFragmentLinkedAccountsBottomSheet : () -> AuthConnectBottomSheet {
  public override operator fun invoke(): AuthConnectBottomSheet = AuthConnectBottomSheet()
}
