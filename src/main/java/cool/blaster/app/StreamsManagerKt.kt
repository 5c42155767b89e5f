package cool.blaster.app
