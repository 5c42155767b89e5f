package cool.blaster.ui.widget
