@@TBL_FAV@@
